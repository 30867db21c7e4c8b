// Stand-in for the ads SDK's AdRequest: an empty request built by new AdRequest.Builder().build().
package com.google.android.gms.ads;

public final class AdRequest {

  private AdRequest() {
  }

  public static final class Builder {

    /** Builds the request. */
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
