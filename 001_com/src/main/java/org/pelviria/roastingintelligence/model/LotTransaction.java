package org.pelviria.roastingintelligence.model;

/**
 * The weight taken from one source lot.
 */
public class LotTransaction {

    private Long _lot;
    private Measure _weight;

    public LotTransaction() {
    }

    /**
     * @param lotId the id of the source lot
     * @param amount the weight taken
     */
    public LotTransaction(Long lotId, Measure amount) {
        _lot = lotId;
        _weight = amount;
    }

    /**
     * @return the id of the source lot (a key of AppModel.getLots())
     */
    public Long getLot() {
        return _lot;
    }

    public void setLot(Long lot) {
        _lot = lot;
    }

    public Measure getWeight() {
        return _weight;
    }

    public void setWeight(Measure weight) {
        _weight = weight;
    }
}
