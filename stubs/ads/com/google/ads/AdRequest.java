// Stand-in for the ad SDK's AdRequest (not served by the package registries): a request with no
// targeting, which the AdView stand-in takes and sends nowhere.
package com.google.ads;

public class AdRequest {
}
