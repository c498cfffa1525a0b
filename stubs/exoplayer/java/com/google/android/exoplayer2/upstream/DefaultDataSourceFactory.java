// Stands in for ExoPlayer's type of the same name, which is not served by the registries: only
// what MainApp names, with the members that it calls.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

	public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
			DataSource.Factory baseDataSourceFactory) {
	}

	// No data source is implemented here, so there is none to give.
	@Override
	public DataSource createDataSource() {
		return null;
	}
}
