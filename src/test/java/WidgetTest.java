/*
 * Builds small Node and Leaf trees by hand to check how Rider.setParent links and unlinks
 * children, and how Rider.select marks the chosen item. It also checks how Text values are made
 * from numbers and joined. The setup only starts a MIDlet, so Rider has its engine.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The widget tree and the texts the screens are made of.
public class WidgetTest {
    @Before
    public void start() {
        TestHost.start(new TestHost());
    }

    @Test
    public void childrenAreLinkedInOrderAndUnlinked() {
        Node list = new Node(1);
        Leaf a = new Leaf(0);
        Leaf b = new Leaf(0);
        Leaf c = new Leaf(0);
        // Each call adds the child after the current last child, so a, b and c sit at indexes 0, 1
        // and 2.
        Rider.setParent(list, a);
        Rider.setParent(list, b);
        Rider.setParent(list, c);
        assertSame(b, Rider.nodeAt(1, list));
        // Unlinking the middle child joins a to c and leaves lastChild unchanged; unlinking c then
        // moves lastChild back to a and ends a's chain.
        Rider.setParent(null, b);
        assertSame(c, a.next);
        assertSame(c, list.lastChild);
        assertNull(b.parent);
        Rider.setParent(null, c);
        assertSame(a, list.lastChild);
        assertNull(a.next);
    }

    @Test
    public void selectingAnItemHighlightsOnlyIt() {
        Node list = new Node(1);
        // The children array, count and viewport are set before the children are linked.
        list.children = new Widget[] {new Node(3), new Node(3), new Node(3)};
        list.childCount = 3;
        list.viewport = new Node(3);
        for (int i = 0; i < 3; i++) {
            Rider.setParent(list, list.children[i]);
        }
        Rider.select(0, false, list);
        // Selecting 2 after 0 clears boosting on child 0 and sets it on child 2.
        Rider.select(2, false, list);
        assertEquals(2, list.selected);
        assertFalse(((Node) list.children[0]).boosting);
        assertTrue(((Node) list.children[2]).boosting);
    }

    @Test
    public void textsFormatNumbersAndJoin() {
        assertEquals("-120", Rider.toJavaString(new Text(-120)));
        assertEquals("0", Rider.toJavaString(new Text(0)));
        Text score = Rider.fromJavaString("Score ");
        // Appends the digits of 1234567 onto the existing bytes of score.
        Rider.appendBytes(new Text(1234567).bytes, score);
        assertEquals("Score 1234567", Rider.toJavaString(score));
        // The Text argument comes first and the bytes follow it, giving "X" then " 5".
        assertEquals("X 5", Rider.toJavaString(Rider.concatText(Rider.fromJavaString(" 5").bytes, Rider.fromJavaString("X"))));
    }
}
