/*
 * Turns each interface call into one HTTP request below uri/api, writing bodies and parsing
 * answers as JSON with Jackson. Every request carries the user agent built from the version.
 * request() adds the Authorization value stored by authenticate, which is null until a sign-in is
 * accepted. Every response passes through read, which closes it and turns a 401 or any other
 * non-2xx status into an exception. fromJson maps a missing body to a null result.
 */
package org.pelviria.roastingintelligence.remote;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The network implementation of {@link CsarConnection}: a JAX-RS client talking JSON to the
 * server's API below {@code api/} of the given address, with HTTP basic authentication.
 */
public class CsarConnectionImpl implements CsarConnection {
    private static final Log _log = LogFactory.getLog(CsarConnectionImpl.class);

    private final URI _uri;
    private final String _userAgent;
    private final Client _client;
    private final WebTarget _api;
    /**
     * Unknown properties in answers are ignored instead of failing the mapping, so server fields
     * absent from the model classes do not break reads.
     */
    private final ObjectMapper _mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * volatile so a value set by authenticate on one thread is seen by requests built on other
     * threads.
     */
    private volatile String _authorization;

    public CsarConnectionImpl(Version version, URI uri) {
        _uri = uri;
        _userAgent = "RoastingIntelligence/" + version;
        _client = ClientBuilder.newClient();
        // Every endpoint is resolved below this target; JAX-RS targets are immutable, so each
        // path() call returns a new one and _api itself never changes.
        _api = _client.target(uri).path("api");
    }

    @Override
    public void authenticate(String user, String password) {
        // Basic scheme: the Base64 form of user:password encoded as UTF-8.
        String authorization = "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        // The credentials are kept only when the server accepts them.
        read(_api.path("user").request(MediaType.APPLICATION_JSON)
                .header(HttpHeaders.USER_AGENT, _userAgent)
                .header(HttpHeaders.AUTHORIZATION, authorization).get());
        // Reached only when read did not throw, so a refused sign-in leaves the previously
        // accepted value in place.
        _authorization = authorization;
        _log.info("Signed in as " + user);
    }

    @Override
    public Collection<Machine> getMachines() {
        return fromJson(get(_api.path("machines")), new TypeReference<Collection<Machine>>() {});
    }

    @Override
    public String loadPreferences(Long machineId) {
        // The body is returned raw without parsing; a 204 answer yields null, which the interface
        // reads as no stored preferences.
        return get(machine(machineId).path("preferences"));
    }

    @Override
    public void savePreferences(Long machineId, String json) {
        read(request(machine(machineId).path("preferences")).put(Entity.json(json)));
    }

    @Override
    public void savePreferences(String json) {
        read(request(_api.path("preferences")).put(Entity.json(json)));
    }

    @Override
    public Collection<Profile> getProfiles() {
        return fromJson(get(_api.path("profiles")), new TypeReference<Collection<Profile>>() {});
    }

    @Override
    public Roast getReference(Long profileId) {
        return fromJson(get(_api.path("profiles").path(String.valueOf(profileId)).path("reference")),
                new TypeReference<Roast>() {});
    }

    @Override
    public void markReference(Long profileId, Long lotId) {
        // The lot goes as a query parameter and the body is an empty JSON entity.
        read(request(_api.path("profiles").path(String.valueOf(profileId)).path("reference")
                .queryParam("lot", lotId)).put(Entity.json("")));
    }

    @Override
    public Collection<Lot> getLots() {
        return fromJson(get(_api.path("lots")), new TypeReference<Collection<Lot>>() {});
    }

    @Override
    public Collection<String> getWorkers() {
        return fromJson(get(_api.path("workers")), new TypeReference<Collection<String>>() {});
    }

    @Override
    public Collection<Scheduled> getScheduledRoasts(Long machineId) {
        return fromJson(get(machine(machineId).path("scheduled")), new TypeReference<Collection<Scheduled>>() {});
    }

    @Override
    public Collection<WorkerTask> getTasks(Long machineId) {
        return fromJson(get(machine(machineId).path("tasks")), new TypeReference<Collection<WorkerTask>>() {});
    }

    @Override
    public Collection<WorkerTask> updateTasks(Long machineId, Collection<WorkerTask> tasks) {
        // The PUT answer is parsed as the server's current tasks; a 204 answer yields null.
        String json = read(request(machine(machineId).path("tasks")).put(Entity.json(toJson(tasks))));
        return fromJson(json, new TypeReference<Collection<WorkerTask>>() {});
    }

    @Override
    public Collection<Roast> getRoasts(Long machineId) {
        return fromJson(get(machine(machineId).path("roasts")), new TypeReference<Collection<Roast>>() {});
    }

    @Override
    public LotConsistencyCheck getCheck(Long lotId) {
        return fromJson(get(_api.path("lots").path(String.valueOf(lotId)).path("check")),
                new TypeReference<LotConsistencyCheck>() {});
    }

    @Override
    public Long upload(Roast roast) {
        String json = read(request(_api.path("roasts")).post(Entity.json(toJson(roast))));
        // A 204 answer makes json null and so answer null; otherwise the body is expected to hold
        // both lot and id.
        JsonNode answer = fromJson(json, new TypeReference<JsonNode>() {});
        if (answer == null) {
            return null;
        }
        // The roast takes the roasted lot the server made of it (id, id tag, name).
        roast.setLot(_mapper.convertValue(answer.get("lot"), Lot.class));
        return answer.get("id").asLong();
    }

    @Override
    public void update(Roast roast) {
        read(request(_api.path("roasts").path(String.valueOf(roast.getId()))).put(Entity.json(toJson(roast))));
    }

    @Override
    public URL createSupportTicket(String subject, String description, File zip) throws IOException {
        Map<String, String> ticket = new LinkedHashMap<>();
        ticket.put("subject", subject);
        ticket.put("description", description);
        ticket.put("fileName", zip.getName());
        // The whole zip is read into memory and embedded as Base64 text in the JSON body.
        ticket.put("attachment", Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(zip)));
        Response response = request(_api.path("tickets")).post(Entity.json(toJson(ticket)));
        // The Location header is taken before read closes the response; read still throws on a
        // failure status, so toURL is reached only after a successful post.
        URI location = response.getLocation();
        read(response);
        return location.toURL();
    }

    @Override
    public URI getUri() {
        return _uri;
    }

    @Override
    public Version getRecommendedVersion() {
        // Asked without credentials: the check also runs before the sign-in.
        String json = read(_api.path("version").request(MediaType.APPLICATION_JSON)
                .header(HttpHeaders.USER_AGENT, _userAgent).get());
        // The text of the recommended field is handed to Version.
        return new Version(fromJson(json, new TypeReference<JsonNode>() {}).get("recommended").asText());
    }

    @Override
    public void close() {
        _client.close();
    }

    private WebTarget machine(Long machineId) {
        return _api.path("machines").path(String.valueOf(machineId));
    }

    /**
     * Every call except authenticate and getRecommendedVersion goes through here; those two set
     * their own headers.
     */
    private Invocation.Builder request(WebTarget target) {
        return target.request(MediaType.APPLICATION_JSON)
                .header(HttpHeaders.USER_AGENT, _userAgent)
                .header(HttpHeaders.AUTHORIZATION, _authorization);
    }

    private String get(WebTarget target) {
        return read(request(target).get());
    }

    /**
     * The body of a successful answer (null for "no content"); a refused answer throws
     * NotAuthorizedException, any other failure a WebApplicationException.
     */
    private String read(Response response) {
        // The finally closes the response on every path, including the thrown exceptions.
        try {
            // 401 is checked first so it surfaces as NotAuthorizedException, the exception
            // authenticate documents, rather than the generic one.
            if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                throw new NotAuthorizedException(response);
            }
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new WebApplicationException(response);
            }
            // 204 has no body, so null is returned instead of reading an entity.
            return response.getStatus() == Response.Status.NO_CONTENT.getStatusCode() ? null
                    : response.readEntity(String.class);
        } finally {
            response.close();
        }
    }

    private String toJson(Object value) {
        try {
            return _mapper.writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            // Serialization failures become an unchecked exception that names the value's class.
            throw new IllegalArgumentException("Cannot write " + value.getClass().getSimpleName() + " as JSON", ex);
        }
    }

    private <T> T fromJson(String json, TypeReference<T> type) {
        // A null body is a 204 answer and passes through as a null result; this is how
        // getReference and getCheck answer null.
        if (json == null) {
            return null;
        }
        try {
            return _mapper.readValue(json, type);
        } catch (JsonProcessingException ex) {
            // A body that cannot be mapped to the expected type becomes an unchecked exception.
            throw new IllegalStateException("Unexpected answer from the server", ex);
        }
    }
}
