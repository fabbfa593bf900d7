// Stand-in for Facebook Audience Network (not served): the ad every listener call names.
package com.facebook.ads;

public interface Ad {
}
