package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiClient: the Play services host app is not on this
 * machine.
 */
public class GoogleApiClient {

	public static final class Builder {

		public Builder(Context context) {
		}

		/**
		 * The API is dropped, unlike the library, which keeps it for build().
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
