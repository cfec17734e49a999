package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A call graph collected by hotspot sampling, kept as flat elements with their depths until the call element tree is built.
 */
public class HotspotCallGraph implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * This list and depths run in parallel: the depth at index i belongs to the element at index
     * i. Each setter replaces one list alone, so callers must pass lists of equal length.
     */
    private List<CallElement> elements = new ArrayList<CallElement>();

    private List<Integer> depths = new ArrayList<Integer>();

    public HotspotCallGraph() {
    }

    public List<CallElement> getElements() {
        return elements;
    }

    public void setElements(List<CallElement> elements) {
        this.elements = elements;
    }

    public List<Integer> getDepths() {
        return depths;
    }

    public void setDepths(List<Integer> depths) {
        this.depths = depths;
    }

    /**
     * Elements must arrive in depth-first order, each one followed by its whole subtree, or
     * createCallElementTree finds the wrong children.
     */
    public void addElement(CallElement element, int depth) {
        elements.add(element);
        depths.add(Integer.valueOf(depth));
    }

    /**
     * Builds the tree from the element at the index: the following elements one level deeper
     * are its children, recursively. Returns null when the index is out of range.
     */
    public CallElement createCallElementTree(int index) {
        if (index < 0 || index >= elements.size()) {
            return null;
        }
        CallElement root = elements.get(index);
        int depth = depths.get(index).intValue();
        List<CallElement> children = new ArrayList<CallElement>();
        // The scan ends at the first element not deeper than the root, which closes the root's
        // subtree. Example: with depths [0,1,2,1,0], index 0 gets children at 1 and 3, index 2
        // becomes a child of 1, and the scan stops at 4.
        for (int i = index + 1; i < elements.size() && depths.get(i).intValue() > depth; i++) {
            // Only direct children are added here; deeper ones come from the recursive call.
            // Recursion depth equals tree depth.
            if (depths.get(i).intValue() == depth + 1) {
                children.add(createCallElementTree(i));
            }
        }
        // Replaces any children the element had. A leaf gets an empty array, not null.
        root.setChildren(children.toArray(new CallElement[children.size()]));
        return root;
    }

    @Override
    public String toString() {
        return "HotspotCallGraph[" + "elements=" + elements + ", " + "depths=" + depths + "]";
    }
}
