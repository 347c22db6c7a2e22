package unnamed;

import android.util.SparseArray;

import androidx.emoji2.text.flatbuffer.MetadataItem;

/**
 * A node of the emoji metadata trie: its children by code point and, where an emoji sequence ends,
 * that emoji's metadata (null otherwise).
 */
public final class EmojiMetadataNode {
   public final SparseArray<EmojiMetadataNode> children = new SparseArray<>();
   public Metadata metadata;

   /** One emoji2 metadata table (a MetadataItem of the font's metadata list). */
   public static final class Metadata {
      private final MetadataItem item;

      public Metadata(MetadataItem item) {
         this.item = item;
      }

      public MetadataItem getMetadataTable() {
         return item;
      }
   }
}
