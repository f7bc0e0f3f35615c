/*
 * Keeps one JSON snapshot, data.json in the given directory, of the server data held by AppModel.
 * save always writes every section from the model. load reads back only the sections present and
 * hands each to the matching model setter, leaving the rest of the model untouched. Both use
 * JsonReader's shared mapper, so the file's form is whatever that mapper writes and reads.
 */
package org.pelviria.roastingintelligence.remote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.service.impl.JsonReader;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A file cache of the server data (machines, workers, profiles, reference roasts, lots, scheduled
 * roasts, lot checks), so the program starts with the last synced data when offline.
 */
public class JsonCache {

    private static final Log _log = LogFactory.getLog(JsonCache.class);

    /**
     * Besides this file, save only creates data.json.tmp in the directory, and only while it is
     * writing.
     */
    private static final String FILE_NAME = "data.json";

    private final File _dir;

    /**
     * @param dir the cache directory, e.g. &lt;dataDir&gt;/cache
     */
    public JsonCache(File dir) {
        _dir = dir;
    }

    /**
     * Fills the model from the cache. A missing cache leaves the model as it is; an unreadable
     * one is logged and left alone (the next sync replaces it).
     */
    public void load(AppModel appModel) {
        final File file = new File(_dir, FILE_NAME);
        if (!file.exists()) {
            return;
        }
        final ObjectMapper mapper = JsonReader.OBJECT_MAPPER;
        try {
            // readTree parses the whole file first; a parse failure goes to the catch below before
            // any setter runs.
            final JsonNode node = mapper.readTree(file);
            if (node.has("machines")) {
                // Machines, profiles and lots are stored as lists and rebuilt into maps keyed by
                // id in file order.
                appModel.setMachines(byId(mapper.convertValue(node.get("machines"), new TypeReference<List<Machine>>() {}), Machine::getId));
            }
            if (node.has("workers")) {
                appModel.setWorkers(mapper.convertValue(node.get("workers"), new TypeReference<LinkedHashSet<String>>() {}));
            }
            if (node.has("profiles")) {
                appModel.setProfiles(byId(mapper.convertValue(node.get("profiles"), new TypeReference<List<Profile>>() {}), Profile::getId));
            }
            if (node.has("lots")) {
                appModel.setLots(byId(mapper.convertValue(node.get("lots"), new TypeReference<List<Lot>>() {}), Lot::getId));
            }
            if (node.has("references")) {
                // References and checks are stored as JSON objects keyed by id, and Jackson turns
                // the keys back into Long.
                appModel.setReferences(mapper.convertValue(node.get("references"), new TypeReference<LinkedHashMap<Long, Roast>>() {}));
            }
            if (node.has("scheduledRoasts")) {
                appModel.setScheduledRoasts(mapper.convertValue(node.get("scheduledRoasts"), new TypeReference<List<Scheduled>>() {}));
            }
            if (node.has("checks")) {
                appModel.setChecks(mapper.convertValue(node.get("checks"), new TypeReference<LinkedHashMap<Long, LotConsistencyCheck>>() {}));
            }
            _log.info("Loaded cache " + file);
        } catch (final IOException | IllegalArgumentException ex) {
            _log.error("Error loading cache " + file, ex);
        }
    }

    private static <T> Map<Long, T> byId(List<T> values, Function<T, Long> id) {
        // LinkedHashMap keeps the list order; when two entries share an id, the later one replaces
        // the earlier.
        final Map<Long, T> map = new LinkedHashMap<>();
        values.forEach(v -> map.put(id.apply(v), v));
        return map;
    }

    /**
     * Writes the server data of the model into the cache.
     */
    public void save(AppModel appModel) throws IOException {
        // The result of mkdirs is ignored; if the directory cannot be made, the write below fails
        // with an IOException.
        _dir.mkdirs();
        final ObjectMapper mapper = JsonReader.OBJECT_MAPPER;
        final ObjectNode node = mapper.createObjectNode();
        // Map values are copied into lists so machines, profiles and lots are written as arrays,
        // the form load expects.
        node.set("machines", mapper.valueToTree(new ArrayList<>(appModel.getMachines().values())));
        node.set("workers", mapper.valueToTree(appModel.getWorkers()));
        node.set("profiles", mapper.valueToTree(new ArrayList<>(appModel.getProfiles().values())));
        node.set("lots", mapper.valueToTree(new ArrayList<>(appModel.getLots().values())));
        node.set("references", mapper.valueToTree(appModel.getReferences()));
        node.set("scheduledRoasts", mapper.valueToTree(appModel.getScheduledRoasts()));
        node.set("checks", mapper.valueToTree(appModel.getChecks()));
        // written beside and then moved, so a failed write keeps the previous cache
        final File temp = new File(_dir, FILE_NAME + ".tmp");
        mapper.writeValue(temp, node);
        // REPLACE_EXISTING lets the move overwrite the previous cache; a .tmp left by a failed
        // save is overwritten by the next one.
        Files.move(temp.toPath(), new File(_dir, FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
