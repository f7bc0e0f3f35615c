/*
 * STAND-IN: a small working replacement of the roasting platform's web service (the vendor's
 * server cannot be had). It runs on the JDK's com.sun.net.httpserver and answers exactly the
 * requests of the program's client (org.pelviria.roastingintelligence.remote.CsarConnectionImpl)
 * below /api/, in JSON via Jackson, with HTTP basic authentication (a wrong password answers 401).
 * Its data lives in data.json (and tickets/) of the folder it is given; on the first start that
 * file is seeded from /server-seed.json. Uploaded roasts, tasks, preferences, references and
 * tickets are stored there and come back in later answers.
 *
 * Start: java stubs.server.RoastServer <port> <data folder>
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Iterator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RoastServer {

    /** Weight loss may differ this many percentage points from the reference roast's. */
    static final double WEIGHT_LOSS_TOLERANCE = 2.0;
    /** The roast time may differ this share from the reference roast's. */
    static final double DURATION_TOLERANCE = 0.1;

    private final ObjectMapper mapper = new ObjectMapper();
    private final File dataFile;
    private final File ticketDir;
    private final ObjectNode data;
    private final HttpServer server;

    public RoastServer(InetSocketAddress address, File dataDir) throws IOException {
        dataDir.mkdirs();
        dataFile = new File(dataDir, "data.json");
        ticketDir = new File(dataDir, "tickets");
        if (!dataFile.exists()) {
            try (InputStream seed = RoastServer.class.getResourceAsStream("/server-seed.json")) {
                Files.copy(seed, dataFile.toPath());
            }
        }
        data = (ObjectNode) mapper.readTree(dataFile);
        server = HttpServer.create(address, 0);
        server.createContext("/api/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        RoastServer roastServer = new RoastServer(new InetSocketAddress(Integer.parseInt(args[0])), new File(args[1]));
        roastServer.start();
        System.out.println("Roast server listening on port " + roastServer.getPort() + ", data in " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path[0].equals("version") && method.equals("GET")) {
                send(exchange, 200, mapper.createObjectNode().put("recommended", data.get("recommendedVersion").asText()));
                return;
            }
            ObjectNode user = authenticate(exchange);
            if (user == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"roasting\"");
                send(exchange, 401, null);
                return;
            }
            route(exchange, method, path, body, user);
        } catch (RuntimeException ex) {
            send(exchange, 400, mapper.createObjectNode().put("error", String.valueOf(ex.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String[] path, byte[] body, ObjectNode user) throws IOException {
        String resource = method + " " + path[0] + (path.length > 2 ? "/*/" + path[2] : "");
        switch (resource) {
            case "GET user":
                send(exchange, 200, mapper.createObjectNode().put("name", user.get("name").asText()));
                break;
            case "GET machines":
                send(exchange, 200, data.get("machines"));
                break;
            case "GET machines/*/preferences":
                JsonNode preferences = data.withObjectProperty("machinePreferences").get(path[1]);
                send(exchange, preferences == null ? 204 : 200, preferences);
                break;
            case "PUT machines/*/preferences":
                data.withObjectProperty("machinePreferences").set(path[1], mapper.readTree(body));
                save(exchange, 204, null);
                break;
            case "PUT preferences":
                data.withObjectProperty("userPreferences").set(user.get("name").asText(), mapper.readTree(body));
                save(exchange, 204, null);
                break;
            case "GET machines/*/roasts":
                send(exchange, 200, byMachine("roasts", path[1]));
                break;
            case "GET machines/*/scheduled":
                send(exchange, 200, byMachine("scheduled", path[1]));
                break;
            case "GET machines/*/tasks":
                send(exchange, 200, byMachine("tasks", path[1]));
                break;
            case "PUT machines/*/tasks":
                updateTasks(path[1], (ArrayNode) mapper.readTree(body));
                save(exchange, 200, byMachine("tasks", path[1]));
                break;
            case "GET profiles":
                send(exchange, 200, data.get("profiles"));
                break;
            case "GET profiles/*/reference":
                JsonNode roastId = data.withObjectProperty("references").get(path[1]);
                JsonNode reference = roastId == null ? null : find("roasts", "id", roastId.asLong());
                send(exchange, reference == null ? 204 : 200, reference);
                break;
            case "PUT profiles/*/reference":
                markReference(exchange, path[1]);
                break;
            case "GET lots":
                send(exchange, 200, data.get("lots"));
                break;
            case "GET lots/*/check":
                JsonNode check = check(Long.parseLong(path[1]));
                send(exchange, check == null ? 204 : 200, check);
                break;
            case "GET workers":
                send(exchange, 200, data.get("workers"));
                break;
            case "POST roasts":
                ObjectNode roast = (ObjectNode) mapper.readTree(body);
                roast.put("id", nextId());
                ObjectNode lot = roast.withObjectProperty("lot");
                // A between-batch record (no profile, no lot sources) makes no lot and is kept apart
                // from the machine's roasts.
                boolean betweenBatch = !roast.hasNonNull("profile") && lot.path("sources").isEmpty();
                if (!lot.hasNonNull("id") && !betweenBatch) {
                    // A roast without a lot id makes a new roasted lot named after its profile.
                    JsonNode profile = find("profiles", "id", roast.path("profile").asLong());
                    long lotId = nextId();
                    lot.put("id", lotId).put("idTag", String.format("PR-%04d", lotId))
                            .put("name", profile == null ? null : profile.path("name").asText())
                            .set("weight", roast.get("endWeight"));
                    data.withArrayProperty("lots").add(lot.deepCopy());
                    for (JsonNode source : lot.path("sources")) {
                        // The green lots roasted lose the weight taken from them (same unit here).
                        JsonNode green = find("lots", "id", source.path("lot").asLong());
                        if (green != null) {
                            ((ObjectNode) green.get("weight")).put("amount",
                                    green.path("weight").path("amount").asDouble() - source.path("weight").path("amount").asDouble());
                        }
                    }
                }
                data.withArrayProperty(betweenBatch ? "betweenBatchRecords" : "roasts").add(roast);
                save(exchange, 201, mapper.createObjectNode().put("id", roast.get("id").asLong()).set("lot", lot));
                break;
            case "PUT roasts":
                JsonNode stored = find("roasts", "id", Long.parseLong(path[1]));
                if (stored == null) {
                    send(exchange, 404, null);
                } else {
                    ((ObjectNode) stored).setAll((ObjectNode) mapper.readTree(body));
                    save(exchange, 204, null);
                }
                break;
            case "POST tickets":
                createTicket(exchange, (ObjectNode) mapper.readTree(body), user);
                break;
            default:
                send(exchange, 404, null);
        }
    }

    /** The user whose name and password the basic authorization header carries, or null. */
    private ObjectNode authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        for (JsonNode user : data.withArrayProperty("users")) {
            if (colon > 0 && user.get("name").asText().equals(credentials.substring(0, colon))
                    && user.get("password").asText().equals(credentials.substring(colon + 1))) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    /** Stores sent tasks: known ids are changed, tasks without an id are added to the machine. */
    private void updateTasks(String machineId, ArrayNode tasks) {
        for (JsonNode task : tasks) {
            JsonNode stored = task.hasNonNull("id") ? find("tasks", "id", task.get("id").asLong()) : null;
            if (stored != null) {
                ((ObjectNode) stored).setAll((ObjectNode) task);
            } else {
                ObjectNode added = ((ObjectNode) task).put("id", nextId());
                added.put("machine", Long.parseLong(machineId));
                data.withArrayProperty("tasks").add(added);
            }
        }
    }

    /** Makes the latest roast of the given lot the profile's reference. */
    private void markReference(HttpExchange exchange, String profileId) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        long lotId = Long.parseLong(query.substring(query.indexOf("lot=") + 4));
        JsonNode roast = null;
        for (JsonNode candidate : data.withArrayProperty("roasts")) {
            if (candidate.path("lot").path("id").asLong() == lotId) {
                roast = candidate;
            }
        }
        if (roast == null) {
            send(exchange, 404, null);
        } else {
            data.withObjectProperty("references").put(profileId, roast.get("id").asLong());
            save(exchange, 204, null);
        }
    }

    /**
     * Checks each roast of the lot against its profile's reference roast: weight loss and roast
     * time. Null when the lot has no roast with a reference to compare with.
     */
    private JsonNode check(long lotId) {
        ObjectNode check = mapper.createObjectNode().put("lotId", lotId);
        ArrayNode alerts = check.putArray("alerts");
        int count = 0;
        for (JsonNode roast : data.withArrayProperty("roasts")) {
            JsonNode referenceId = data.withObjectProperty("references").get(roast.path("profile").asText());
            JsonNode reference = referenceId == null ? null : find("roasts", "id", referenceId.asLong());
            if (roast.path("lot").path("id").asLong() != lotId || reference == null || reference == roast) {
                continue;
            }
            double loss = weightLoss(roast);
            double referenceLoss = weightLoss(reference);
            count++;
            if (Math.abs(loss - referenceLoss) > WEIGHT_LOSS_TOLERANCE) {
                alerts.add(String.format("Weight loss %.1f %% differs from the reference's %.1f %%", loss, referenceLoss));
            }
            long duration = duration(roast);
            long referenceDuration = duration(reference);
            count++;
            if (Math.abs(duration - referenceDuration) > DURATION_TOLERANCE * referenceDuration) {
                alerts.add(String.format("Roast time %d s differs from the reference's %d s", duration / 1000, referenceDuration / 1000));
            }
        }
        check.put("checkCount", count);
        return count == 0 ? null : check;
    }

    private static double weightLoss(JsonNode roast) {
        double start = roast.path("startWeight").path("amount").asDouble();
        double end = roast.path("endWeight").path("amount").asDouble();
        return 100 * (start - end) / start;
    }

    private static long duration(JsonNode roast) {
        return roast.path("endDate").asLong() - roast.path("startDate").asLong();
    }

    /** Stores the ticket and its attachment and answers the ticket's address. */
    private void createTicket(HttpExchange exchange, ObjectNode ticket, ObjectNode user) throws IOException {
        long id = nextId();
        ticketDir.mkdirs();
        Files.write(new File(ticketDir, id + ".zip").toPath(), Base64.getDecoder().decode(ticket.remove("attachment").asText()));
        ticket.put("id", id).put("user", user.get("name").asText());
        data.withArrayProperty("tickets").add(ticket);
        exchange.getResponseHeaders().set("Location",
                "http://" + exchange.getRequestHeaders().getFirst("Host") + "/tickets/" + id);
        save(exchange, 201, null);
    }

    private ArrayNode byMachine(String collection, String machineId) {
        ArrayNode result = mapper.createArrayNode();
        for (JsonNode item : data.withArrayProperty(collection)) {
            if (item.path("machine").asText().equals(machineId)) {
                result.add(item);
            }
        }
        return result;
    }

    private JsonNode find(String collection, String field, long value) {
        for (Iterator<JsonNode> it = data.withArrayProperty(collection).elements(); it.hasNext();) {
            JsonNode item = it.next();
            if (item.path(field).asLong() == value && item.has(field)) {
                return item;
            }
        }
        return null;
    }

    private long nextId() {
        long id = data.path("nextId").asLong();
        data.put("nextId", id + 1);
        return id;
    }

    /** Writes the data file, then answers. */
    private void save(HttpExchange exchange, int status, JsonNode answer) throws IOException {
        File temp = new File(dataFile.getPath() + ".tmp");
        mapper.writerWithDefaultPrettyPrinter().writeValue(temp, data);
        Files.move(temp.toPath(), dataFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
        send(exchange, status, answer);
    }

    private void send(HttpExchange exchange, int status, JsonNode answer) throws IOException {
        if (answer == null || status == 204) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
