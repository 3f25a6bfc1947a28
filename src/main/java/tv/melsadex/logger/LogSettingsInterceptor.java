/*
 * Callback given an OkHttp form-encoding builder so an implementer can configure it.
 */
package tv.melsadex.logger;

import com.squareup.okhttp.FormEncodingBuilder;

public interface LogSettingsInterceptor {
  public void configureBuilder(FormEncodingBuilder formEncodingBuilder);
}
