/*
 * Shared helpers for the converter: the platform line separator, string joining, set difference
 * and filtering, and a UML actor test on lifelines.
 */
package jp.soltetor.kaizu.sequence2csp.convert;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.uml2.uml.Actor;
import org.eclipse.uml2.uml.Lifeline;

public class Util {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static String join(Collection<String> strings, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean needSeparator = false;
        
        for (String item: strings) {
            if (needSeparator) {
                sb.append(separator);
            }
            else {
                needSeparator = true;
            }
            sb.append(item);
        }
        return sb.toString();
    }
    
    /**
     * Puts the separator before every item, the first included, after the prefix: ("x", [a, b],
     * ",") gives "x,a,b".
     */
    public static String join(String first, Collection<String> strings, String separator) {
        StringBuilder sb = new StringBuilder(first);
        
        for (String item: strings) {
            sb.append(separator);
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Returns a new set of set1's items absent from set2; neither argument is changed.
     */
    public static Set<String> removeAll(Set<String> set1, Set<String> set2) {
        Set<String> set = new HashSet<String>();
        set.addAll(set1);
        set.removeAll(set2);
        return set;
    }

    /**
     * Keeps the items whose whole text matches the pattern.
     */
    public static Set<String> select(Set<String> set1, Pattern pattern) {
        Set<String> set = new HashSet<String>();
        for (String item : set1) {
            if(pattern.matcher(item).matches()){
                set.add(item);
            }
        }
        return set;
    }

    /**
     * True when the type of the element the lifeline represents is a UML Actor.
     */
    public static boolean isActor(Lifeline lifeline) {
        return ((lifeline.getRepresents().getType()) instanceof Actor);
    }
}
