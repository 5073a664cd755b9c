/*
 * Builds a tree of message names and component states and prints it as a CSP-style process. create
 * returns a root with no message. Callers add messages with addMessage, which returns the child
 * node to extend next, so a chain of calls spells out one sequence, and they end a path with
 * addState. Printing walks down from the root, writing each message as "m ->" and joining sibling
 * branches in parentheses with "[]" or "|~|".
 */
package jp.soltetor.kaizu.sequence2csp.convert;

import java.util.HashMap;
import java.util.Map;

public abstract class SequenceTree {
    public static SequenceTree create() {
        return new SequenceTreeMessage(null);
    }
    
    public abstract SequenceTree addMessage(String message, boolean receive, boolean actor);
    public abstract void addState(String compoString, String state);
    public abstract String toString(int indent);

    @Override
    public String toString() {
        return toString(1);
    }
    
    protected void printIndent(StringBuilder sb, int indent) {
        for (int i = 0; i < indent; i++) {
            sb.append("\t");
        }
    }
    
    private static class SequenceTreeMessage extends SequenceTree {
        private String messageString;
        private Map<String, SequenceTree> children;
        /**
         * Set on a parent when any message added under it was received or came from an actor. The
         * parent then joins its branches with "[]" rather than "|~|".
         */
        private boolean canReceive;
        private boolean actorMessage;
        
        public SequenceTreeMessage(String messageString) {
            this.messageString = messageString;
            this.children = new HashMap<String, SequenceTree>();
            this.canReceive = false;
            this.actorMessage = false;
        }
        
        @Override
        public SequenceTree addMessage(String message, boolean receive, boolean actor){
            if (receive) {
                this.canReceive = true;
            }
            if (actor) {
                this.actorMessage = true;
            }
            if (!children.containsKey(message)) {
                children.put(message, new SequenceTreeMessage(message));
            }
            
            return children.get(message);
        }
        
        private boolean isRoot() {
            if (messageString == null) {
                return true;
            }
            return false;
        }
        
        @Override
        public void addState(String compoString, String state) {
            // The root takes no state, and a state is skipped when the children map already holds
            // that key, a map that message children share.
            if (!isRoot() && !children.containsKey(state)) {
                children.put(state, new SequenceTreeState(compoString, state));
            }
        }
        
        @Override
        public String toString(int indent) {
            // Example at indent 1: a node "a" with two children prints "a ->", a break, two tabs
            // and "(". Then come the first child, a break, two tabs, the operator, a break, two
            // tabs, the second child and ")". Child order follows the HashMap, and a single child
            // gets no brackets.
            StringBuilder sb = new StringBuilder();
            boolean selection = children.size() > 1; 
            if (messageString != null) {
                sb.append(messageString);
                sb.append(" ->");
                sb.append(Util.LINE_SEPARATOR);
                if (selection) {
                    indent ++;
                }
                printIndent(sb, indent);
            }
            
            if (selection) {
                sb.append("(");
            }

            boolean printSelection = false;
            for (SequenceTree child: children.values()) {
                if (printSelection) {
                    sb.append(Util.LINE_SEPARATOR);
                    printIndent(sb, indent);
                    if (canReceive || actorMessage) {
                        sb.append("[]");
                    }
                    else {
                        sb.append("|~|");
                    }
                    sb.append(Util.LINE_SEPARATOR);
                    printIndent(sb, indent);
                }
                sb.append(child.toString(indent));
                printSelection = true;
            }

            if (selection) {
                indent--;
                sb.append(")");
            }
            
            return sb.toString();
        }
    }
    
    /**
     * Leaf for a component state, printed as "COMPO_(compo.state)"; it takes no further messages
     * or states and throws if asked to.
     */
    private static class SequenceTreeState extends SequenceTree {
        public String compoString;
        public String stateString;
        
        public SequenceTreeState(String compoString, String stateString) {
            this.compoString = compoString;
            this.stateString = stateString;
        }
        
        @Override
        public SequenceTree addMessage(String message, boolean receive, boolean actor) {
            throw new RuntimeException("Internal Error");
        }
        
        @Override
        public void addState(String compoString, String state) {
            throw new RuntimeException("Internal Error");
        }
        
        @Override
        public String toString(int indent) {
            return new StringBuilder("COMPO_(")
                .append(compoString)
                .append(".")
                .append(stateString)
                .append(")")
                .toString();
        }
    }
}
