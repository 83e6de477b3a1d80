// Stand-in for the ads SDK, which no registry here serves: only what Settings calls. It loads no ads.
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
