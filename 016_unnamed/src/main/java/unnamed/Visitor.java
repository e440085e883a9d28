/*
 * Single-method callback taking a StatusObject; Transition implements it.
 */
package unnamed;

public interface Visitor
{
    void visit( StatusObject statusobject );
}
