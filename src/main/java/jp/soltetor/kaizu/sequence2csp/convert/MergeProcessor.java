/*
 * Combines two generated specifications into one text by filling in a template resource. merge
 * first runs parse over each reader. parse maps section headers and the left sides of "name =
 * value" lines to their text, and gathers every call-pattern match under CALL_KEY. From the two
 * maps merge unions the name lists and gives each side's COMPO_ prefix its own name. It also picks
 * out the components and call events found in only one input and splits those events by whether
 * their middle segment is an actor name. Each template line then has its ${...} placeholders
 * replaced.
 */
package jp.soltetor.kaizu.sequence2csp.convert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MergeProcessor {
    /**
     * Matches "call_." followed by three dot-separated word runs and captures the middle one, so
     * in "call_.a.b.c" group 1 is "b". parse uses find to collect such runs anywhere in a line,
     * while merge uses matches, so there the whole event string must fit.
     */
    private static Pattern CALL_PATTERN = Pattern.compile("call_\\.\\w+\\.(\\w+)\\.\\w+");
    /**
     * Map key for the comma-joined call events; parse writes it after reading all lines, so it
     * overrides any "call_ = ..." pair.
     */
    private static String CALL_KEY = "call_";
    private String templateName;
    
    public MergeProcessor(String templateName) {
        this.templateName = templateName;
    }
    
    /**
     * Turns a missing key into an empty string so the splitting and template replacement in merge
     * never see null.
     */
    private <K> String getString(Map<K, String> map, K key) {
        String value = map.get(key);
        if (value != null) {
            return value;
        }
        return "";
    }
    
    /**
     * Splits both strings on "|" and trims each item, e.g. "A | B" and "B | C" give {A, B, C};
     * duplicates collapse and the HashSet keeps no order.
     */
    private Set<String> getMergedSet(String data1String, String data2String) {
        Set<String> mergedSet = new HashSet<String>();
        for (String item: data1String.split("\\|")) {
            mergedSet.add(item.trim());
        }
        for (String item: data2String.split("\\|")) {
            mergedSet.add(item.trim());
        }
        return mergedSet;
    }
    
    /**
     * Both readers are read to the end before the template is opened, and only the template reader
     * is closed here, so br1 and br2 stay owned by the caller. An absent template resource makes
     * getResourceAsStream return null, and building the InputStreamReader then throws a
     * NullPointerException.
     */
    public String merge(BufferedReader br1, BufferedReader br2) throws IOException {
        Map<String, String> data1 = parse(br1);
        Map<String, String> data2 = parse(br2);
        
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(
                    Converter.class.getResourceAsStream(templateName)));
            
            String compoNames1 = getString(data1, "datatype CompoName_");
            String compoNames2 = getString(data2, "datatype CompoName_");
            
            Set<String> compoNamesSet = new HashSet<String>();
            Set<String> compoNamesSet1 = new HashSet<String>();
            Set<String> compoNamesSet2 = new HashSet<String>();
            for (String item: compoNames1.split("\\|")) {
                String compo = item.trim();
                compoNamesSet.add(compo);
                compoNamesSet1.add(compo);
            }
            for (String item: compoNames2.split("\\|")) {
                String compo = item.trim();
                compoNamesSet.add(compo);
                compoNamesSet2.add(compo);
            }
            
            String stateNames1 = getString(data1, "datatype StateName_");
            String stateNames2 = getString(data2, "datatype StateName_");
            Set<String> stateNamesSet = getMergedSet(stateNames1, stateNames2);
            
            String callNames1 = getString(data1, "datatype CallName_");
            String callNames2 = getString(data2, "datatype CallName_");
            Set<String> callNamesSet = getMergedSet(callNames1, callNames2);
            
            String actorNames1 = getString(data1, "subtype ActorName_");
            String actorNames2 = getString(data2, "subtype ActorName_");
            Set<String> actorNamesSet = getMergedSet(actorNames1, actorNames2);
            
            // Every COMPO_ in a side's definition becomes COMPO1_ or COMPO2_, giving the two
            // definitions distinct names before they are joined with a line break.
            String compo1Def = getString(data1, "-- Component definition").replace("COMPO_", "COMPO1_");
            String compo2Def = getString(data2, "-- Component definition").replace("COMPO_", "COMPO2_");
            String compoDef = compo1Def + Util.LINE_SEPARATOR + compo2Def;
            
            String internalEvents;
            String internalInterface;
            Set<String> internalComposSet = new HashSet<String>();
            // Union minus side 1 leaves what only side 2 has, and union minus side 2 leaves what
            // only side 1 has, so the result is the symmetric difference: sides {A, B} and {B, C}
            // give {A, C}.
            internalComposSet.addAll(Util.removeAll(compoNamesSet, compoNamesSet1));
            internalComposSet.addAll(Util.removeAll(compoNamesSet, compoNamesSet2));
            
            internalInterface = new StringBuilder("interface_")
                    .append("(").append(Util.join(internalComposSet, "), interface_(")).append(")")
                    .toString();
            // With no such component the event set is "{}". With one it is "interface_(A)". With
            // {A, C} it becomes "Union ({interface_(A), interface_(C)})", in HashSet order.
            if (internalComposSet.size() == 0) {
                internalEvents = "{}";
            }
            else if (internalComposSet.size() == 1) {
                internalEvents = internalInterface;
            }
            else {
                internalEvents = new StringBuilder("Union ({")
                        .append(internalInterface)
                        .append("})").toString();
            }
            
            Set<String> eventsSet = new HashSet<String>();
            Set<String> eventsSet1 = new HashSet<String>();
            Set<String> eventsSet2 = new HashSet<String>();
            for (String item: getString(data1, CALL_KEY).split("\\,")) {
                String evt = item.trim();
                eventsSet.add(evt);
                eventsSet1.add(evt);
            }
            for (String item: getString(data2, CALL_KEY).split("\\,")) {
                String evt = item.trim();
                eventsSet.add(evt);
                eventsSet2.add(evt);
            }
            
            // Events seen in only one of the two inputs, found the same way as the components
            // above.
            Set<String> internalEventsSet = new HashSet<String>();
            internalEventsSet.addAll(Util.removeAll(eventsSet, eventsSet1));
            internalEventsSet.addAll(Util.removeAll(eventsSet, eventsSet2));
            
            // An event goes to the L set when its middle segment is in actorNamesSet, e.g.
            // "call_.a.b.c" with "b" an actor. Every other internal event, including any that does
            // not fit CALL_PATTERN, forms the E set.
            Set<String> internalEventsSetL = new HashSet<String>();
            for (String evt: internalEventsSet) {
                Matcher m = CALL_PATTERN.matcher(evt);
                if (m.matches()) {
                    if (actorNamesSet.contains(m.group(1))) {
                        internalEventsSetL.add(evt);
                    }
                }
            }
            Set<String> internalEventsSetE = Util.removeAll(internalEventsSet, internalEventsSetL);
            
            // Both sets print as a braced block with one event per indented line, separated by
            // commas.
            String internalEventsL = new StringBuilder("{")
                    .append(Util.LINE_SEPARATOR)
                    .append("  ")
                    .append(Util.join(internalEventsSetL, 
                            new StringBuilder(",").append(Util.LINE_SEPARATOR).append("  ").toString()))
                    .append(Util.LINE_SEPARATOR)
                    .append("}")
                    .toString();
            
            String internalEventsE = new StringBuilder("{")
                    .append(Util.LINE_SEPARATOR)
                    .append("  ")
                    .append(Util.join(internalEventsSetE, 
                            new StringBuilder(",").append(Util.LINE_SEPARATOR).append("  ").toString()))
                    .append(Util.LINE_SEPARATOR)
                    .append("}")
                    .toString();
            
            StringBuilder sb = new StringBuilder();
            // Every template line is copied through with its placeholders replaced. ${Spec} is
            // always emptied, and each line ends with the platform separator, the last line
            // included.
            for(String line; (line = br.readLine()) != null; ) {
                line = line.replace("${CompoNames}", Util.join(compoNamesSet, " | "));
                line = line.replace("${CompoNames1}", compoNames1);
                line = line.replace("${CompoNames2}", compoNames2);
                line = line.replace("${StateNames}", Util.join(stateNamesSet, " | "));
                line = line.replace("${StateNames1}", stateNames1);
                line = line.replace("${StateNames2}", stateNames2);
                line = line.replace("${CallNames}", Util.join(callNamesSet, " | "));
                line = line.replace("${CallNames1}", callNames1);
                line = line.replace("${CallNames2}", callNames2);
                line = line.replace("${CompoDef}", compoDef);
                line = line.replace("${Spec}", "");
                line = line.replace("${InternalEvents}", internalEvents);
                line = line.replace("${InternalEventsE}", internalEventsE);
                line = line.replace("${InternalEventsL}", internalEventsL);
                
                sb.append(line);
                sb.append(Util.LINE_SEPARATOR);
            }
            
            return sb.toString();
        }
        finally {
            if (br != null) {
                br.close();
            }
        }
    }
    
    /**
     * A line starting with "--" opens a section keyed by that whole line, so merge's lookup of "--
     * Component definition" needs an exact header. Other lines add to the current body, may add a
     * pair and add call matches. Headers and pairs share one map, so a later equal key replaces an
     * earlier one.
     */
    private Map<String, String> parse(BufferedReader br) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        Set<String> call = new HashSet<String>();
        String key = null;
        StringBuilder value = new StringBuilder(); 
        for(String line; (line = br.readLine()) != null; ) {
            if (line.startsWith("--")) {
                // A section is stored when the next header arrives or the input ends, and only if
                // it has a body.
                if (key != null && value.length() > 0) {
                    map.put(key, value.toString());
                }
                key = line;
                value = new StringBuilder();
            }
            else {
                value.append(line);
                value.append(Util.LINE_SEPARATOR);
                // Only lines with exactly one " = " count: "x = y = z" splits into three parts and
                // is skipped. A line before any header still yields its pair.
                String[] split = line.split(" = ");
                if (split.length == 2) {
                    map.put(split[0], split[1]);
                }
                // find scans the whole line, so every call on a line is collected, and duplicates
                // across lines collapse in the set.
                Matcher m = CALL_PATTERN.matcher(line);
                while (m.find()) {
                    call.add(m.group());
                }
            }
        }
        if (key != null && value.length() > 0) {
            map.put(key, value.toString());
        }
        map.put(CALL_KEY, Util.join(call, ","));
        return map;
    }
}
