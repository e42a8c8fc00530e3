/*
 * Gives the module its own name for Commons Lang StringUtils, adding nothing.
 */
package kd.imc.rim.common.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
