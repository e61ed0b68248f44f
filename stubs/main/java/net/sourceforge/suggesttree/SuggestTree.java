// Stand-in for the SuggestTree autocomplete library (not served by a registry): keeps the keys
// sorted and answers a prefix with the k heaviest keys that start with it.
package net.sourceforge.suggesttree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SuggestTree<T> {
    public static class WeightAndObject<T> {
        public int weight;
        public T object;
    }

    public static class Node<T> {
        private final List<Map.Entry<String, WeightAndObject<T>>> mList;

        Node(List<Map.Entry<String, WeightAndObject<T>>> list) {
            mList = list;
        }

        public int listLength() {
            return mList.size();
        }

        public String suggestionAt(int index) {
            return mList.get(index).getKey();
        }

        public T objectAt(int index) {
            return mList.get(index).getValue().object;
        }
    }

    private final int mK;
    private final TreeMap<String, WeightAndObject<T>> mEntries;

    public SuggestTree(int k, Map<String, WeightAndObject<T>> entries) {
        mK = k;
        mEntries = new TreeMap<>(entries);
    }

    /** The k heaviest keys starting with prefix, heaviest first; null when none does. */
    public Node<T> autocompleteSuggestionsFor(String prefix) {
        List<Map.Entry<String, WeightAndObject<T>>> list = new ArrayList<>();
        for (Map.Entry<String, WeightAndObject<T>> e : mEntries.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                break;
            }
            list.add(e);
        }
        if (list.isEmpty()) {
            return null;
        }
        list.sort((a, b) -> b.getValue().weight - a.getValue().weight);
        return new Node<>(list.subList(0, Math.min(mK, list.size())));
    }
}
