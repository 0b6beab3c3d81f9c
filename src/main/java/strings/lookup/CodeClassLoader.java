/*
 * A ClassLoader whose parent is the loader of this class, so class requests are delegated there
 * first in the usual way.
 */
package strings.lookup;

/**
 * Loader of the holder class that StringResolver reads. The holder is not in this tree, so this
 * loader decodes nothing: it only asks its parent, which does not find the holder, and every
 * hidden value resolves to null through StringResolver's catch blocks.
 */
final class CodeClassLoader extends ClassLoader {

  CodeClassLoader(StringResolver resolver) {
    super(CodeClassLoader.class.getClassLoader());
  }
}
