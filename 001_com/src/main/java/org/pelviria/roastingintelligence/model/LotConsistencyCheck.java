package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of the server's consistency check of a roasted lot: how many roasts were checked and
 * the alerts found.
 */
public class LotConsistencyCheck {

    private Long _lotId;
    private int _checkCount;
    private List<String> _alerts = new ArrayList<>();

    public Long getLotId() {
        return _lotId;
    }

    public void setLotId(Long lotId) {
        _lotId = lotId;
    }

    public int getCheckCount() {
        return _checkCount;
    }

    public void setCheckCount(int checkCount) {
        _checkCount = checkCount;
    }

    public List<String> getAlerts() {
        return _alerts;
    }

    public void setAlerts(List<String> alerts) {
        _alerts = alerts != null ? alerts : new ArrayList<>();
    }
}
