/* Stand-in for the support library's ArraySet (no registry here serves android.support). */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
