// Stands in for ExoPlayer's type of the same name, which is not served by the registries: only
// what MainApp names, with the members that it calls.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.Call;

public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {

	public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent,
			TransferListener<? super DataSource> listener) {
	}

	// No data source is implemented here, so there is none to give.
	@Override
	public DataSource createDataSource() {
		return null;
	}
}
