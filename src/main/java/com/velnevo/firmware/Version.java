/*
 * Holds a three-part version as integers and compares versions part by part.
 */
package com.velnevo.firmware;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A firmware version "major.minor.build", e.g. "2.6.1".
 */
public class Version {

	/**
	 * Minor and build are optional groups, so their groups are null when absent and those parts
	 * stay 0.
	 */
	private static final Pattern LEADING = Pattern.compile("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");
	private final int[] n = new int[3];

	/**
	 * Reads the leading numbers of s: "2.6.1-beta" is 2.6.1, "2.6" is 2.6.0, anything without a
	 * leading number is 0.0.0.
	 */
	public Version(String s) {
		Matcher m = LEADING.matcher(s.trim());
		if (m.find()) {
			for (int i = 0; i < 3; i++) {
				if (m.group(i + 1) != null) {
					n[i] = Integer.parseInt(m.group(i + 1));
				}
			}
		}
	}

	public Version(int major, int minor, int build) {
		n[0] = major;
		n[1] = minor;
		n[2] = build;
	}

	private int compareTo(Version v) {
		for (int i = 0; i < 3; i++) {
			// The first differing part decides, so 2.10.0 is greater than 2.9.5; equal versions
			// give 0, and then neither lessThan nor greaterThan holds.
			if (n[i] != v.n[i]) {
				return Integer.compare(n[i], v.n[i]);
			}
		}
		return 0;
	}

	public boolean lessThan(Version v) {
		return compareTo(v) < 0;
	}

	public boolean greaterThan(Version v) {
		return compareTo(v) > 0;
	}

	@Override
	public String toString() {
		return n[0] + "." + n[1] + "." + n[2];
	}
}
