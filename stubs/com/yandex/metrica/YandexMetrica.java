// Stand-in for the Yandex AppMetrica SDK's YandexMetrica: accepts the calls and sends nothing.
package com.yandex.metrica;

import android.content.Context;

public final class YandexMetrica {

	private YandexMetrica() {
	}

	public static void activate(Context context, String apiKey) {
	}
}
