/*
 * Stores a width, height and a type remapped from the given node type.
 */
package app.barcode;

public class BlockSize
{
  public int type;
  public int width;
  public int height;

  public BlockSize(int nodeType, int w, int h)
  {
    // Swaps 0 with 1 and 2 with 3; any other value leaves type at its default 0.
    switch (nodeType)
    {
      case 0:
        type = 1;
		break;
      case 1:
        type = 0;
		break;
      case 2:
        type = 3;
		break;
      case 3:
        type = 2;
		break;
    }

    width = w;
    height = h;
  }

  public boolean matches(BlockSize other)
  {
    // height is not compared
    return type == other.type && width == other.width;
  }

}
