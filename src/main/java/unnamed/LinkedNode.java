/*
 * Singly linked node contract for reading or replacing the following node.
 */
package unnamed;

public interface LinkedNode {
   LinkedNode getNext();

   void setNext(LinkedNode next);
}
