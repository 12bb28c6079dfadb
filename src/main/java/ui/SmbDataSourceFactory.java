/*
 * Makes the data sources ExoPlayer reads media through: a new SmbDataSource on the NAS source for
 * each call, since the video and each side-loaded subtitle are opened by separate sources.
 */
package ui;

import androidx.media3.datasource.DataSource;

import app.ui.SmbDataSource;
import app.ui.SmbSource;

public final class SmbDataSourceFactory implements DataSource.Factory {
    public final SmbSource source;

    public SmbDataSourceFactory(SmbSource source) {
        this.source = source;
    }

    @Override
    public DataSource createDataSource() {
        return new SmbDataSource(source);
    }
}
