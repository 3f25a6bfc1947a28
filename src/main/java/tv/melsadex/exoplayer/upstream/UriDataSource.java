package tv.melsadex.exoplayer.upstream;

/**
 * {@link UriDataSource} is an interface for reading media described using {@link android.net.Uri}.
 */
public interface UriDataSource extends DataSource {

}
