/*
 * Converts globs that use "*" wildcards into regex source for the dataset and variable matchers in
 * PrototypeSelector.
 */
package net.sollatro.validator.cdisc.configuration;

import java.util.regex.Pattern;

public final class WildcardHelpers {

    private WildcardHelpers () { }

    // Turns a glob with "*" wildcards into a regex; everything else is matched literally.
    public static String toPattern (String glob) {

        StringBuilder builder = new StringBuilder();

        int index = 0;
        // Each pass quotes the text before the next asterisk and appends .* in its place. For
        // example, "LB*" gives \QLB\E.* with no suffix left over, "**" gives .*.*, and an empty
        // glob gives an empty string.
        while (index < glob.length()) {

            int asterisk = glob.indexOf('*', index);

            if (asterisk < 0) {
                break;
            }

            String prefix = glob.substring(index, asterisk);

            if (!prefix.isEmpty()) {
                builder.append(Pattern.quote(prefix));
            }

            builder.append(".*");

            index = asterisk + 1;

        }

        String suffix = glob.substring(index);

        if (!suffix.isEmpty()) {
            builder.append(Pattern.quote(suffix));
        }

        return builder.toString();

    }

}
