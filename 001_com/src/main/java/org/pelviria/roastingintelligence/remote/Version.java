package org.pelviria.roastingintelligence.remote;

import java.util.Arrays;

/**
 * A dotted version number such as "3.12" or "5.2.0". Versions compare part by part as numbers;
 * missing parts count as zero, so "2.0" equals "2".
 */
public class Version implements Comparable<Version> {
    private final String _text;
    private final int[] _parts;

    public Version(String text) {
        _text = text.trim();
        String[] parts = _text.split("\\.");
        _parts = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Only the leading digits of a part count ("1-SNAPSHOT" is 1).
            String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
            _parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(_parts.length, other._parts.length);
        for (int i = 0; i < length; i++) {
            int a = i < _parts.length ? _parts[i] : 0;
            int b = i < other._parts.length ? other._parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        int length = _parts.length;
        while (length > 0 && _parts[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(_parts, length));
    }

    @Override
    public String toString() {
        return _text;
    }
}
