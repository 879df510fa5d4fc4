/*
 * Empty type that GetAppsFlyerParamsCommand returns after storing the identifiers it collects.
 */
package unnamed;

public class AppsFlyerParams {
}
