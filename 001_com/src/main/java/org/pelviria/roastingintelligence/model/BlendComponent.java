package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One component of a blended profile: the lots that may be used for it.
 */
public class BlendComponent {

    private List<Long> _lotIds = new ArrayList<>();

    public List<Long> getLotIds() {
        return _lotIds;
    }

    public void setLotIds(List<Long> lotIds) {
        _lotIds = lotIds != null ? lotIds : new ArrayList<>();
    }
}
