package org.pelviria.roastingintelligence.model;

import java.util.Date;

/**
 * A scheduled (planned) roast of the production list.
 */
public class Scheduled {

    private Long _id;
    private Long _profileId;
    private Date _date;
    private Measure _startWeight;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public Long getProfileId() {
        return _profileId;
    }

    public void setProfileId(Long profileId) {
        _profileId = profileId;
    }

    /**
     * @return the planned date of the roast
     */
    public Date getDate() {
        return _date;
    }

    public void setDate(Date date) {
        _date = date;
    }

    /**
     * @return the planned start (green) weight
     */
    public Measure getStartWeight() {
        return _startWeight;
    }

    public void setStartWeight(Measure startWeight) {
        _startWeight = startWeight;
    }
}
