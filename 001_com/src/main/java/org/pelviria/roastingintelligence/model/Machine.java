package org.pelviria.roastingintelligence.model;

/**
 * A roasting machine with the names of its channels.
 */
public class Machine {

    private Long _id;
    private String _serialNumber;
    private String _location;
    private String _name;
    private String[] _channels;
    private Measure _capacity;

    public Machine() {
    }

    /**
     * @param id the server id
     * @param serialNumber the serial number
     * @param location where the machine stands
     * @param name the model name shown to users
     * @param channels the channel names, may be null
     */
    public Machine(Long id, String serialNumber, String location, String name, String[] channels) {
        _id = id;
        _serialNumber = serialNumber;
        _location = location;
        _name = name;
        _channels = channels;
    }

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public String getSerialNumber() {
        return _serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        _serialNumber = serialNumber;
    }

    public String getLocation() {
        return _location;
    }

    public void setLocation(String location) {
        _location = location;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * @return the channel names, null when unknown
     */
    public String[] getChannels() {
        return _channels;
    }

    public void setChannels(String[] channels) {
        _channels = channels;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * @return the largest batch the machine roasts, or null when not known
     */
    public Measure getCapacity() {
        return _capacity;
    }

    public void setCapacity(Measure capacity) {
        _capacity = capacity;
    }
}
