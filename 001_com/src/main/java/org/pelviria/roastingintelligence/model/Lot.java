/*
 * Holds a coffee lot: its server id, display name and tag, its weight, and the transactions it was
 * made from. Equality and hashing rest on the id alone, and a lot without an id matches only
 * itself.
 */
package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A coffee lot, green or roasted, with its source transactions and its (stock) weight.
 */
public class Lot {

    private Long _id;
    private String _name;
    private String _idTag;
    private Measure _weight;
    private List<LotTransaction> _sources = new ArrayList<>();

    public Lot() {
    }

    public Lot(Long id, String name) {
        _id = id;
        _name = name;
    }

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getIdTag() {
        return _idTag;
    }

    public void setIdTag(String idTag) {
        _idTag = idTag;
    }

    public Measure getWeight() {
        return _weight;
    }

    public void setWeight(Measure weight) {
        _weight = weight;
    }

    public List<LotTransaction> getSources() {
        return _sources;
    }

    public void setSources(List<LotTransaction> sources) {
        // A null list becomes an empty one, so getSources never returns null; any other list is
        // kept and shared with the caller.
        _sources = sources != null ? sources : new ArrayList<>();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Two distinct lots without ids are never equal, even with the same name.
        if (!(obj instanceof Lot) || _id == null) {
            return false;
        }
        return _id.equals(((Lot)obj)._id);
    }

    @Override
    public int hashCode() {
        // An unsaved lot hashes by identity, so its hash changes once an id is set; set the id
        // before putting the lot into a hash-based set or map.
        return _id != null ? _id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // A tag "A12" with name "Kenya" gives "A12 Kenya"; a null name becomes an empty string.
        return _idTag != null ? _idTag + " " + Objects.toString(_name, "") : Objects.toString(_name, "");
    }
}
