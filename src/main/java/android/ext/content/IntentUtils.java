/*
 * Helpers for building, launching and serializing Android intents. startIntent opens a URL with
 * ACTION_VIEW. getPendingIntent picks the PendingIntent kind from the target component's class.
 * toUri and parseUri extend the platform intent URI with ';type.key=data' tokens after its ';end',
 * and parseUri turns only nested intents back into extras. The methods keep no shared state.
 */
package android.ext.content;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.ext.widget.ToastUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

import java.net.URISyntaxException;
import java.util.ArrayList;

public final class IntentUtils {

	/**
	 * Opens the trimmed url with ACTION_VIEW. Any failure is caught, logged and shown as a toast
	 * instead of thrown, whether no app handles the URI or url is null.
	 */
	public static void startIntent( final Context ctx, final String url ) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
			// Contexts other than an Activity, such as a Service or the application, can only
			// start activities with FLAG_ACTIVITY_NEW_TASK.
			if( ctx instanceof Activity == false )
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		} catch( Exception e ) {
			Log.e(new StringBuilder().append("Could not open URL ").append(url).toString(), e);
			ToastUtils.showText(ctx, new StringBuilder().append("Could not open URL ").append(url).toString());
		}
	}

	/**
	 * Routes the value to the typed Intent.putExtra overload by its runtime class. Integer,
	 * String, Boolean and Parcelable are supported; any other type, Long included, throws
	 * IllegalArgumentException.
	 */
	public static void putExtra( final Intent intent, final String name, final Object value ) {
		if( Integer.class.isInstance(value) == true ) {
			intent.putExtra(name, (Integer) value);
		} else if( String.class.isInstance(value) == true ) {
			intent.putExtra(name, (String) value);
		} else if( Boolean.class.isInstance(value) == true ) {
			intent.putExtra(name, (Boolean) value);
		} else if( Parcelable.class.isInstance(value) == true ) {
			intent.putExtra(name, (Parcelable) value);
		} else throw new IllegalArgumentException( new StringBuilder().append("Unsupported type: ").append(value.getClass().getName()).toString() );
	}

	/**
	 * Reads an intent stored as a Parcelable extra and sets loader on it, so its own extras can
	 * later unmarshal application classes. Returns null when name is absent.
	 */
	public static Intent getIntentExtra( final Intent intent, final String name, final ClassLoader loader ) {
		final Intent _intent = (Intent) intent.getParcelableExtra(name);
		if( _intent != null ) _intent.setExtrasClassLoader(loader);
		return _intent;
	}

	/**
	 * Chooses the factory from the class of the explicit component: Service subclasses use
	 * getService and BroadcastReceiver subclasses use getBroadcast. Everything else uses
	 * getActivity, including implicit intents and classes that cannot be loaded.
	 */
	public static PendingIntent getPendingIntent( final Context ctx, final int requestCode, final Intent intent, final int flags ) {
		int type = -1;
		final ComponentName comp = intent.getComponent();
		if( comp != null ) {
			try {
				final Class<?> clazz = Class.forName(comp.getClassName());
				if( Activity.class.isAssignableFrom(clazz) == true ) {
					type = 0;
				} else if( Service.class.isAssignableFrom(clazz) == true ) {
					type = 1;
				} else if( BroadcastReceiver.class.isAssignableFrom(clazz) == true ) {
					type = 2;
				}
			} catch( Exception e ) { /*ignore*/ }
		}
		final PendingIntent pendingIntent;
		switch( type ) {
		case 1:
			pendingIntent = PendingIntent.getService(ctx, requestCode, intent, flags);
			break;
		case 2:
			pendingIntent = PendingIntent.getBroadcast(ctx, requestCode, intent, flags);
			break;
		default:
			pendingIntent = PendingIntent.getActivity(ctx, requestCode, intent, flags);
			break;
		}
		return pendingIntent;
	}

	/**
	 * The platform URI ends in ';end' and already carries String, Boolean, Integer and Long
	 * extras. This appends tokens for int arrays ('[i', comma-joined), nested intents ('I',
	 * encoded recursively) and Tag or News extras ('i', their id). Lists are dropped silently and
	 * other types are logged and dropped.
	 */
	public static String toUri( final Intent intent ) {
		String value = intent.toUri(0);
		final Bundle extras = intent.getExtras();
		if( extras != null ) {
			for( final String key : extras.keySet() ) {
				final Object extra = extras.get(key);
				String type = null;
				String data = null;
				if( int[].class.isInstance(extra) == true ) {
					type = "[i";
					data = IntArray.toString((int[]) extra, ",");
				} else if( Intent.class.isInstance(extra) == true ) {
					type = "I";
					data = toUri((Intent) extra);
				} else if( ArrayList.class.isInstance(extra) == true ) {
					// lists are not encoded
				} else if( Tag.class.isInstance(extra) == true ) {
					type = "i";
					data = new StringBuilder().append(((Tag) extra).id).toString();
				} else if( News.class.isInstance(extra) == true ) {
					type = "i";
					data = new StringBuilder().append(((News) extra).id).toString();
				} else if( !String.class.isInstance(extra) && !Boolean.class.isInstance(extra) && !Integer.class.isInstance(extra) && !Long.class.isInstance(extra) ) {
					Log.w(new StringBuilder().append("Skipped extra parameter: ").append(key).toString());
				}
				if( type != null ) {
					// Uri.encode escapes ';' and '=' in key and data, so a nested intent's URI
					// cannot break the outer token list.
					value = new StringBuilder().append(value).append(";").append(type).append(".").append(Uri.encode(key)).append("=").append(Uri.encode(data)).toString();
				}
			}
		}
		return value;
	}

	/**
	 * Reverses toUri. The platform parser builds the base intent, then each token after the five
	 * characters of ';end;' is split at its first '.' and first '=' and decoded. Only 'I' tokens
	 * are rebuilt, recursively, as intent extras, while '[i' and 'i' tokens are logged and
	 * skipped. For example ';I.next=<encoded uri>' puts the decoded intent under 'next'.
	 */
	public static Intent parseUri( final String uri ) throws URISyntaxException {
		final Intent intent = Intent.parseUri(uri, 0);
		int n = uri.indexOf(";end;");
		if( n != -1 ) {
			final String[] tokens = uri.substring(n+5).split(";");
			for( final String token : tokens ) {
				int i = token.indexOf('.');
				int j = token.indexOf('=');
				final String type = token.substring(0, i);
				final String key = Uri.decode(token.substring(i+1, j));
				final String data = Uri.decode(token.substring(j+1));
				if( type.equals("I") == true ) {
					final Intent extra = parseUri(data);
					intent.putExtra(key, (Parcelable) extra);
				} else Log.w(new StringBuilder().append("Skipped extra parameter: ").append(key).toString());
			}
		}
		return intent;
	}
}
