/*
 * Holds a roast profile: its id, name, batch size and the blend components, each listing the lots
 * allowed for it. The components list is live and is shared with the callers of its getter and
 * setter.
 */
package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A roast profile (recipe) with its batch size and blend components.
 */
public class Profile {

    private Long _id;
    private String _name;
    private Measure _batchSize;
    private List<BlendComponent> _components = new ArrayList<>();

    public Profile() {
    }

    public Profile(Long id, String name) {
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

    public Measure getBatchSize() {
        return _batchSize;
    }

    public void setBatchSize(Measure batchSize) {
        _batchSize = batchSize;
    }

    public List<BlendComponent> getComponents() {
        return _components;
    }

    public void setComponents(List<BlendComponent> components) {
        // A null list becomes an empty one, so getComponents never returns null; any other list is
        // stored as given, not copied.
        _components = components != null ? components : new ArrayList<>();
    }

    @Override
    public String toString() {
        // Returns null when the profile has no name.
        return _name;
    }
}
