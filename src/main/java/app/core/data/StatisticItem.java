/*
 * Holds one label and its value, both as text, for a statistics card row.
 */
package app.core.data;

/** A labelled value of the statistics card. */
public class StatisticItem {
    public String label;
    public String value;
}
