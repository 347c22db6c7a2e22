/*
 * Recognises emoji sequences one code point at a time by walking a tree of EmojiMetadataNode
 * children keyed by code point. While matching, it follows a child for each code point. On the
 * first code point with no child, it reports a completed emoji through lastMatch if the node
 * reached carries metadata, and then resets to the root.
 */
package unnamed;

import android.util.SparseArray;

import androidx.emoji2.text.flatbuffer.MetadataItem;

public final class EmojiMatcher {
   public EmojiMetadataNode currentNode;
   public int lastCodePoint;
   public EmojiMetadataNode lastMatch;
   public int matchCount;
   public final EmojiMetadataNode rootNode;
   public int state;

   public EmojiMatcher(EmojiMetadataNode rootNode) {
      this.state = 1;
      this.rootNode = rootNode;
      this.currentNode = rootNode;
   }

   // Returns 1 when no emoji is in progress, 2 while one is being matched and 3 when one was completed
   public final int processCodePoint(int codePoint) {
      SparseArray children = this.currentNode.children;
      EmojiMetadataNode node;
      if (children == null) {
         node = null;
      } else {
         node = (EmojiMetadataNode)children.get(codePoint);
      }

      int result = 1;
      if (this.state == 2) {
         if (node != null) {
            this.currentNode = node;
            ++this.matchCount;
            result = 2;
         } else if (codePoint == 65038) {
            // U+FE0E text presentation selector ends the match
            this.reset();
         } else if (codePoint != 65039) {
            EmojiMetadataNode current = this.currentNode;
            if (current.metadata != null) {
               // A one-code-point match counts only with emoji presentation, so a text-style
               // symbol followed by an unrelated character resets and returns 1.
               if (this.matchCount == 1) {
                  if (!this.isEmojiPresentation()) {
                     this.reset();
                  } else {
                     this.lastMatch = this.currentNode;
                     this.reset();
                     result = 3;
                  }
               } else {
                  this.lastMatch = current;
                  this.reset();
                  // The code point that ended the match is consumed here and is not retried from
                  // the root, so it cannot start a new emoji in this same call.
                  result = 3;
               }
            } else {
               this.reset();
            }
         } else {
            result = 2;
         }
      } else if (node == null) {
         // In the idle state, a code point with no child at the root leaves the matcher idle and
         // returns 1.
         this.reset();
      } else {
         this.state = 2;
         this.currentNode = node;
         this.matchCount = 1;
         result = 2;
      }

      // lastCodePoint is written only after the checks, so isEmojiPresentation sees the code point
      // before the terminating one, for example a U+FE0F just before it.
      this.lastCodePoint = codePoint;
      return result;
   }

   public final void reset() {
      this.state = 1;
      this.currentNode = this.rootNode;
      this.matchCount = 0;
   }

   // True if the metadata marks default emoji presentation or the last code point was U+FE0F
   public final boolean isEmojiPresentation() {
      MetadataItem table = this.currentNode.metadata.getMetadataTable();
      if (table.emojiStyle()) {
         return true;
      }

      return this.lastCodePoint == 65039;
   }
}
