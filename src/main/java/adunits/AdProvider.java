package adunits;

/**
 * Looks up an ad unit by its placement name.
 */
public interface AdProvider {

    /**
     * The lookup key is the placement name, which AdUnit.getPlacement returns.
     */
    AdUnit getAdUnit(String adUnitId);
}
