/*
 * Class with no members, so it adds nothing beyond Object.
 */
package com.talrilin.utils;

public class ViewUtils {
}
