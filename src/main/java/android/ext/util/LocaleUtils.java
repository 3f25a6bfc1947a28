/*
 * Converts between "language_country" names and Locale objects, caching every parsed name in a
 * static map so that later calls with the same name return the same Locale instance.
 */
package android.ext.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * Locale helpers.
 */
public final class LocaleUtils
{
    private static final HashMap</*language_country*/String, Locale> LOCALES = new HashMap<String, Locale>();

    public static Locale parseLocale(String name)
    {
        Locale locale = LOCALES.get(name);

        if (locale == null)
        {
            // The name is split at the first underscore: "en_US" gives en and US, while a name
            // without one becomes a language-only Locale.
            int index = name.indexOf('_');

            if (index != -1)
            {
                String language = name.substring(0, index);
                String country = name.substring(index + 1);
                locale = new Locale(language, country);
            }
            else
                locale = new Locale(name);

            LOCALES.put(name, locale);
        }

        return locale;
    }

    public static String toString(Locale locale)
    {
        String language = locale.getLanguage();
        String country = locale.getCountry();

        if (!country.equals(""))
            language += "_" + country;

        return language;
    }
}
