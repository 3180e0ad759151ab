/*
 * Declares a public class with no members, so only its implicit no-argument constructor exists.
 */
package com.torvevo.mobilekit.appbuilder.windows;

public class WindowsBuilder
{

}
