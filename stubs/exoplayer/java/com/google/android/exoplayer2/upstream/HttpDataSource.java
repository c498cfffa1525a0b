// Stands in for ExoPlayer's type of the same name, which is not served by the registries: only
// what MainApp names, with the members that it calls.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

	interface Factory extends DataSource.Factory {
	}
}
