/*
 * Holds a small style record made of a type and an integer of flags. The flags act as a bit set
 * when addFlag, setFlag or applyCellWidth change them. getCode and the isType checks instead
 * compare them as whole values. A static helper copies a logical property onto its physical side,
 * chosen from direction and writing-mode. Another method binds a GL texture.
 */
package app.render;

import android.opengl.GLES20;
import androidx.camera.core.impl.utils.a;
import app.chart.CellWidth;
import app.chart.Declaration;
import app.chart.Keyword;
import app.chart.PropertyList;
import app.chart.PropertyValue;
import app.util.BitOps;

public class StyleCell {
  public int type;
  public int flags;

  /**
   * The argument is ignored, so both fields start at zero.
   */
  public StyleCell(byte type) {
    this.type = 0;
    this.flags = 0;
  }

  /**
   * Does nothing if id has no value. Otherwise it picks bottom for right-to-left vertical text,
   * right for right-to-left text, top for vertical text, and left for all other cases.
   */
  public static void setPhysicalSide(PropertyList list, String id, String baseName) {
    PropertyValue propertyValue = list.style.get(id);
    if (propertyValue == null) {
      return;
    }
    PropertyValue value2 = list.style.get("direction");
    boolean rightToLeft = value2 != null && value2.value.hasKeyword(Keyword.RTL);
    PropertyValue value3 = list.style.get("writing-mode");
    boolean vertical = value3 != null && (value3.value.hasKeyword(Keyword.VERTICAL_RL) || value3.value.hasKeyword(Keyword.VERTICAL_LR));
    String sideName = a.a(baseName, "-", rightToLeft
        ? vertical ? "bottom" : "right"
        : vertical ? "top" : "left");
    // A physical declaration is added only when none exists yet, and it is indexed at the logical
    // property's position. A copy of the logical value is applied in either case.
    if (list.find(sideName) == null) {
      list.add(new Declaration(sideName, propertyValue.value));
      int indexOf = list.style.indexOf(id);
      list.mark();
      list.style.setIndex(sideName, indexOf);
    }
    list.apply(propertyValue.copy());
  }

  public void applyCellWidth(CellWidth cellWidth) {
    // Kinds 1, 2 and 3 set bits 1, 4 and 2. Bits are ORed in, so earlier ones remain.
    int i = cellWidth.kind;
    if (i != 1) {
      if (i != 2) {
        if (i != 3) {
          throw new IllegalStateException("Unexpected cell width type.");
        } else {
          addFlag(2);
          return;
        }
      } else {
        addFlag(4);
        return;
      }
    } else {
      addFlag(1);
    }
  }

  public void addFlag(int flag) {
    this.flags |= flag;
  }

  public void bindTexture(int id) {
    // 36197 is the GL_TEXTURE_EXTERNAL_OES target.
    GLES20.glBindTexture(36197, id);
  }

  public boolean isInlineOrBlank() {
    // True only when flags equals 2, 3, 4, 5 or 6 as a whole value, so 1 combined with 4 (that is,
    // 5) also counts.
    if (!isType2Or3()) {
      int i = this.flags;
      if (!(i == 4 || i == 5) && !isType6()) {
        return false;
      }
    }
    return true;
  }

  public void setFlag(int flag, boolean on) {
    this.flags = BitOps.withFlag(this.flags, flag, on);
  }

  @Override
  public String toString() {
    switch (this.type) {
      case 2:
        return Integer.toString(this.flags);
      default:
        return super.toString();
    }
  }

  public StyleCell(int type) {
    this.type = type;
    // Type 4 starts with preset flags 20516, type 6 starts with none, and any other type is reset
    // to 0.
    switch (this.type) {
      case 4:
        this.flags = 20516;
        return;
      case 6:
        this.flags = 0;
        return;
      default:
        this.type = 0;
        this.flags = 0;
        return;
    }
  }

  public StyleCell(int flags, int type) {
    this.type = type;
    // Every branch stores flags unchanged.
    switch (this.type) {
      case 2:
        this.flags = flags;
        return;
      case 4:
        this.flags = flags;
        return;
      case 7:
        this.flags = flags;
        return;
      default:
        this.flags = flags;
        return;
    }
  }

  public String getCode() {
    // Values 2 and 5 both give "A", 3 gives "B", 4 gives "U", and any other value gives an empty
    // string.
    switch (this.flags) {
      case 2:
        return "A";
      case 3:
        return "B";
      case 4:
        return "U";
      case 5:
        return "A";
      default:
        return "";
    }
  }

  public boolean isType1Or6() {
    // Like the other isType methods, this tests flags rather than the type field.
    if (this.flags == 1) {
      return true;
    } else {
      return isType6();
    }
  }

  public boolean isType2Or3() {
    int i = this.flags;
    if (i != 2) {
      return i == 3;
    } else {
      return true;
    }
  }

  public boolean isType6() {
    return this.flags == 6;
  }

  public boolean isNotType2Or3() {
    return !isType2Or3();
  }

  public boolean isType7() {
    return this.flags == 7;
  }
}
