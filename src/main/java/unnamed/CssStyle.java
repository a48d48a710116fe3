/*
 * Holds parsed CSS declarations as integer attribute slots, each with a value (numbers scaled by
 * 1000) and a unit code, plus a few string fields. parse walks a StyleTokenizer's tokens and maps
 * each property name to an attribute id. It sends each value token through setExpanded, which
 * splits shorthands into individual slots that set records in values, priorities and the bit mask
 * setMask. inherit fills gaps from a parent and apply overlays another style. Readers use
 * getValueOrDefault and getDefaultUnit, which fall back to per-attribute defaults; getPx converts
 * lengths to pixels with the static dpi and defaultFontSize, and compareTo orders styles by
 * importance and sortKeys.
 */
package unnamed;

public final class CssStyle {
  /**
   * Pixels per inch that getPx uses for in, cm, mm, pc and pt; it is static, so changing it
   * affects the conversions of every style.
   */
  public static int dpi = 100;
  /**
   * Pixel size of one em in getPx; ex uses half of it.
   */
  private static int defaultFontSize = 16;
  /**
   * Fallback parent that inherit uses when it is given null.
   */
  public static final CssStyle INITIAL;

  /**
   * The index of a unit suffix in this array becomes its unit code, so a plain number gets 0, a
   * percentage 1 and a px dimension 9; codes 16 and above are not taken from here.
   */
  private static final String[] UNITS;
  private static int[] EMPTY_INTS;

  /**
   * One bit per attribute id (1L << id), read by isSet, isEmpty and the merge loops.
   */
  private long setMask;
  /**
   * Lowest and highest ids ever set; starting at 64 and 0 leaves a new style's scan range empty,
   * so inherit and apply visit nothing until set widens it.
   */
  private int minIndex = 64;
  /**
   * Raised by set; inherit and apply read it directly on other styles as the upper bound of their
   * scan.
   */
  public int maxIndex;
  /**
   * Per-id value, with numbers scaled by 1000; it starts with 22 slots and set enlarges it to 64
   * when a higher id arrives.
   */
  private int[] values = new int[22];
  /**
   * Holds the unit code of each attribute, parallel to values, not a priority rank; getKeyword
   * treats 16 as a keyword, and colors are stored with 17.
   */
  private byte[] priorities = new byte[22];
  /**
   * Resolved url when a property mapped to id 13 carries a url value.
   */
  private String fontFamily;
  /**
   * Resolved url for ids 4096 and 51; when it is non-null, requiresBox returns true.
   */
  public String textValue;
  /**
   * String and unmatched identifier values for ids 7 and 4098, joined with commas in the order
   * they were parsed.
   */
  private StringBuffer fontFamilyList;

  /**
   * First key of compareTo; parse sets it to 1000000 on meeting !important, as a field of the
   * whole style rather than per declaration.
   */
  public int importance;
  /**
   * Tie value that compareTo uses when sortKeys has no entry at the index it checks.
   */
  public int sortTail;
  /**
   * Compared element by element in compareTo after importance.
   */
  private int[] sortKeys = CssStyle.EMPTY_INTS;

  static {
    new Integer(4660);
    INITIAL = new CssStyle();
    UNITS = new String[] {
      "", "%", "cm", "em", "ex", "in", "mm", "pc", "pt", "px"
    };
    EMPTY_INTS = new int[0];
    String[] sides = {"-top", "-right", "-bottom", "-left"};
  }

  /**
   * Builds a StyleTokenizer over css and base and parses its tokens.
   */
  public final void parse(String css, String base) {
    parse(new StyleTokenizer(css, base));
  }

  /**
   * Reads declarations until end of input or a closing brace, leaving the tokenizer on that token.
   * Each declaration is a name, a ':', then value tokens handled one at a time; the first token
   * the value switch does not handle ends the value, after which an !important and everything up
   * to ';' are consumed.
   */
  public final void parse(StyleTokenizer tokenizer) {
    // -1: end of input, 125: '}'
    while (tokenizer.tokenType != -1 && tokenizer.tokenType != 125) {
      // Breaking this label skips the continue below and lands on the !important check and the
      // skip to ';'.
      declaration: {
        // -2: identifier (property name)
        if (tokenizer.tokenType == -2) {
          int id = 4660; // unknown property
          // The property name is hashed as written, without the lowercasing that identifier values
          // get. Unknown names keep id 4660, which set ignores, so their values are parsed and
          // dropped. Ids with bit 0x10000 are four-sided shorthands, and ids with bit 0x20000 or
          // in 4096..4099 are split by setExpanded.
          switch (StringUtil.hashName(tokenizer.tokenText)) {
            case -2006495646: id = 21; break;
            case -2005042753: id = 61; break;
            case -1923578189: id = 8; break;
            case -1783113840: id = 13; break;
            case -1662432227: id = 45; break;
            case -1586082113: id = 11; break;
            case -1559879186: id = 60; break;
            case -1502084711: id = 38; break;
            case -1438560350: id = 2; break;
            case -1383304148: id = 196608; break;
            case -1383228885: id = 58; break;
            case -1332194002: id = 4096; break;
            case -1262567732: id = 19; break;
            case -1221029593: id = 43; break;
            case -1215680224: id = 12; break;
            case -1122851618: id = 3; break;
            case -1081309778: id = 65558; break;
            case -889953653: id = 44; break;
            case -887955139: id = 23; break;
            case -806339567: id = 65574; break;
            case -723749950: id = 4099; break;
            case -585734562: id = 29; break;
            case -570796884: id = 37; break;
            case -567450431: id = 33; break;
            case -428786256: id = 47; break;
            case -396426912: id = 39; break;
            case -30399442: id = 1; break;
            case -28514807: id = 63; break;
            case -20727064: id = 4097; break;
            case 115029: id = 56; break;
            case 3056464: id = 62; break;
            case 3148879: id = 4098; break;
            case 3317767: id = 59; break;
            case 79122129: id = 6; break;
            case 94746189: id = 52; break;
            case 94842723: id = 4; break;
            case 97526364: id = 53; break;
            case 108511772: id = 57; break;
            case 108532386: id = 7; break;
            case 113126854: id = 42; break;
            case 143541095: id = 40; break;
            case 143851658: id = 26; break;
            case 158789336: id = 34; break;
            case 162135789: id = 30; break;
            case 292087426: id = 65562; break;
            case 305756475: id = 131073; break;
            case 307025104: id = 65570; break;
            case 310371557: id = 65566; break;
            case 389300487: id = 9; break;
            case 419144785: id = 27; break;
            case 431477072: id = 17; break;
            case 434082463: id = 35; break;
            case 436389612: id = 131074; break;
            case 437428916: id = 31; break;
            case 529642498: id = 54; break;
            case 598800822: id = 10; break;
            case 605322756: id = 0; break;
            case 610793468: id = 51; break;
            case 679766083: id = 41; break;
            case 702417160: id = 131075; break;
            case 746232421: id = 16; break;
            case 747804969: id = 55; break;
            case 941004998: id = 25; break;
            case 956705090: id = 28; break;
            case 971642768: id = 36; break;
            case 974989221: id = 32; break;
            case 1018610388: id = 14; break;
            case 1556129491: id = 48; break;
            case 1556129492: id = 49; break;
            case 1605387877: id = 15; break;
            case 1671764162: id = 5; break;
            case 1767997871: id = 65570; break;
            case 1823781940: id = 131072; break;
            case 1889098060: id = 18; break;
            case 1941332754: id = 20; break;
            case 1970025654: id = 22; break;
            case 2005447450: id = 50; break;
            case 2043213058: id = 46; break;
            case 2086035242: id = 24; break;
            default: break;
          }
          // Moves past the name; if no ':' follows, the continue below restarts the outer loop on
          // the current token.
          tokenizer.nextToken(false);
          // 58: ':'
          if (tokenizer.tokenType == 58) {
            tokenizer.nextToken(false);
            // Incremented after every value token, commas and slashes included; setExpanded uses
            // it to pick sides for four-sided shorthands and to split 4098 values.
            int position = 0;
            while (true) {
              switch (tokenizer.tokenType) {
                case -16: // function
                  // Only rgb() is understood, in any letter case; any other function ends the
                  // value through break declaration.
                  if ("rgb".equals(tokenizer.tokenText.toLowerCase())) {
                    // -8: percentage component
                    int r = (tokenizer.nextToken(false) == -8
                        ? tokenizer.numberValue * 255 / 100 : tokenizer.numberValue) / 1000;
                    // Each component is read by one nextToken and the separator after it is
                    // skipped here. A percentage becomes numberValue * 255 / 100 before the shared
                    // division by 1000, so 50% (50000) gives 127 and a plain 200 (200000) gives
                    // 200.
                    tokenizer.nextToken(false);
                    int g = (tokenizer.nextToken(false) == -8
                        ? tokenizer.numberValue * 255 / 100 : tokenizer.numberValue) / 1000;
                    tokenizer.nextToken(false);
                    // The blue component is read inside the argument list, and the packed color
                    // gets the opaque bits 0xff000000 and unit 17.
                    setExpanded(id,
                        0xff000000 | r << 16 | g << 8
                        | (tokenizer.nextToken(false) == -8
                            ? tokenizer.numberValue * 255 / 100 : tokenizer.numberValue) / 1000,
                        (byte) 17, position);
                    // Steps past the token that follows blue, so the shared nextToken below reads
                    // the next value.
                    tokenizer.nextToken(false);
                    break;
                  }
                  break declaration;
                case -10: // url
                  // Urls are kept only for ids 4096, 51 and 13; for other properties the token is
                  // passed over without ending the value.
                  if (id != 4096 && id != 51) {
                    if (id == 13) {
                      // Stores the resolved url in fontFamily and marks attribute 13 with value
                      // and unit 18.
                      fontFamily = StringUtil.resolveUrl(tokenizer.origin, tokenizer.tokenText);
                      set(13, 18, (byte) 18);
                    }
                    break;
                  }
                  // Both 4096 and 51 store the url in textValue and mark attribute 51, not 4096.
                  textValue = StringUtil.resolveUrl(tokenizer.origin, tokenizer.tokenText);
                  set(51, 18, (byte) 18);
                  break;
                case -9: { // dimension
                  // An unknown suffix gives index -1 and is stored as unit -1, which getPx
                  // converts to 0 and isLength rejects.
                  byte unit = (byte) indexOf(UNITS, tokenizer.tokenText.toLowerCase());
                  setExpanded(id, tokenizer.numberValue, unit, position);
                  break;
                }
                case -8: // percentage
                  setExpanded(id, tokenizer.numberValue, (byte) 1, position);
                  break;
                case -7: // number
                  setExpanded(id, tokenizer.numberValue, (byte) 0, position);
                  break;
                case -6: // hash
                  // Hash token text lacks the '#' that setColor requires, so the '#' is added
                  // here.
                  setColor(id, new StringBuffer("#").append(tokenizer.tokenText).toString(), position);
                  break;
                case -2: { // identifier
                  long value;
                  // A known identifier carries its value in the low 32 bits and its unit in the
                  // high 32 bits of the lookup result; an unknown one falls through to the string
                  // case.
                  if ((value = lookupIdent(StringUtil.hashName(tokenizer.tokenText.toLowerCase()))) != -1L) {
                    setExpanded(id, (int) value, (byte) (int) (value >>> 32), position);
                    break;
                  }
                }
                // unknown identifiers are treated like strings
                case -4: // string
                  // Only ids 7 and 4098 keep string values: each one after the first is appended
                  // after a comma, and attribute 7 is marked with value and unit 18, so the text
                  // itself lives in fontFamilyList.
                  if (id == 7 || id == 4098) {
                    if (fontFamilyList == null) {
                      fontFamilyList = new StringBuffer();
                    } else {
                      fontFamilyList.append(',');
                    }
                    fontFamilyList.append(tokenizer.tokenText);
                    set(7, 18, (byte) 18);
                  }
                  break;
                case 44: // ','
                  break;
                case 47: // '/'
                  // A '/' only matters for id 4098: it adds 100 to position, so later dimensions
                  // go to attribute 12 instead of 11. For 12px/18px the first value is at position
                  // 0 and the second at 102, one from the '/' token's own increment plus 100.
                  if (id == 4098) {
                    position += 100;
                  }
                  break;
                default:
                  break declaration;
              }
              position++;
              tokenizer.nextToken(false);
            }
          }
          // Reached only when no ':' followed the name.
          continue;
        }
      }
      // 33: '!'
      if (tokenizer.tokenType == 33) {
        // Only '!' followed by the exact lowercase identifier important raises importance; in
        // every case the rest of the declaration is then skipped.
        tokenizer.nextToken(false);
        if (tokenizer.tokenType == -2 && "important".equals(tokenizer.tokenText)) {
          importance = 1000000;
          tokenizer.nextToken(false);
        }
      }
      // skip to the end of the declaration (59: ';')
      while (tokenizer.tokenType != -1 && tokenizer.tokenType != 59 && tokenizer.tokenType != 125) {
        tokenizer.nextToken(false);
      }
      // Consecutive semicolons are swallowed, so the loop resumes on the next property name.
      while (tokenizer.tokenType == 59) {
        tokenizer.nextToken(false);
      }
    }
  }

  /**
   * Only setMask counts, so a style whose string fields were assigned without any set call still
   * reports empty.
   */
  public final boolean isEmpty() {
    if (setMask == 0L) {
      return true;
    }
    return false;
  }

  /**
   * Orders by importance first, then by sortKeys element by element over the shorter length. If
   * those tie, it returns the difference of one value per side, taken from sortKeys at index min +
   * 1 when that index exists and from sortTail otherwise. Example: equal importance with keys
   * {1,2} and {1,2} gives min 2, so the result is sortTail minus other.sortTail.
   */
  public final int compareTo(CssStyle other) {
    if (importance > other.importance) {
      return 1;
    }
    if (importance < other.importance) {
      return -1;
    }
    int min = Math.min(sortKeys.length, other.sortKeys.length);
    for (int i = 0; i < min; i++) {
      if (sortKeys[i] > other.sortKeys[i]) {
        return 1;
      }
      if (sortKeys[i] < other.sortKeys[i]) {
        return -1;
      }
    }
    return (min + 1 < sortKeys.length ? sortKeys[min + 1] : sortTail)
        - (min + 1 < other.sortKeys.length ? other.sortKeys[min + 1] : other.sortTail);
  }

  /**
   * Resolves this style against parent in place, over the union of both id ranges. An attribute
   * holding keyword 2 takes the parent's value and unit, or the parent's defaults when the parent
   * lacks it. An unset attribute copies the parent's only for ids below 22, except 0 and 5.
   */
  public final void inherit(CssStyle parent) {
    if (parent == null) {
      parent = INITIAL;
    }
    int max = Math.max(maxIndex, parent.maxIndex);
    for (int id = Math.min(minIndex, parent.minIndex); id <= max; id++) {
      boolean set = isSet(id);
      boolean parentSet = parent.isSet(id);
      // identifier value 2 marks an explicit "inherit"
      if (set && values[id] == 2 && priorities[id] == 16) {
        // Otherwise the defaults come from the parent's getValueOrDefault and getDefaultUnit,
        // which send ids 26..29 on to attribute 4.
        if (parentSet) {
          set(id, parent.values[id], parent.priorities[id]);
        } else {
          set(id, parent.getValueOrDefault(id), (byte) parent.getDefaultUnit(id));
        }
      } else if (!set && parentSet && id < 22 && id != 0 && id != 5) {
        set(id, parent.values[id], parent.priorities[id]);
      }
    }
  }

  /**
   * Overlays other onto this style: every set attribute overwrites ours with its value and unit,
   * and each non-null string field replaces ours. fontFamilyList is assigned by reference, so both
   * styles then share one StringBuffer.
   */
  public final void apply(CssStyle other) {
    if (other == null) {
      return;
    }
    // Scanning other's min..max range limits the loop to ids other has touched, and isSet filters
    // out the gaps.
    for (int id = other.minIndex; id <= other.maxIndex; id++) {
      if (other.isSet(id)) {
        set(id, other.values[id], other.priorities[id]);
      }
    }
    if (other.textValue != null) {
      textValue = other.textValue;
    }
    if (other.fontFamily != null) {
      fontFamily = other.fontFamily;
    }
    if (other.fontFamilyList != null) {
      fontFamilyList = other.fontFamilyList;
    }
  }

  /**
   * Java masks long shift counts to six bits, so only ids 0..63 map to distinct bits.
   */
  public final boolean isSet(int attribute) {
    if ((setMask & 1L << attribute) != 0L) {
      return true;
    }
    return false;
  }

  /**
   * Stores one attribute, widens the mask and the scan bounds, and returns this for chaining. Id
   * 4660, which parse gives to unknown properties, is ignored.
   */
  public final CssStyle set(int id, int value, byte unit) {
    if (id != 4660) {
      // A single step to 64 slots covers every id the mask can hold.
      if (id >= values.length) {
        int[] newValues = new int[64];
        byte[] newPriorities = new byte[64];
        System.arraycopy(values, 0, newValues, 0, values.length);
        System.arraycopy(priorities, 0, newPriorities, 0, priorities.length);
        values = newValues;
        priorities = newPriorities;
      }
      values[id] = value;
      priorities[id] = unit;
      setMask |= 1L << id;
      minIndex = Math.min(minIndex, id);
      this.maxIndex = Math.max(this.maxIndex, id);
    }
    return this;
  }

  /**
   * Splits a value of a shorthand id into concrete attributes, where position is the value's place
   * in the declaration. Ids with 0x20000 pick a four-sided group by the kind of value, ids with
   * 0x10000 pick sides by position, ids 4096..4099 have their own rules, and any other id is set
   * directly.
   */
  private CssStyle setExpanded(int id, int value, byte unit, int position) {
    if ((id & 0x20000) != 0) {
      // Picks an offset, then recurses at position 0, so each value reaches all four sides of its
      // group. Example: id 196608 gives target 65536, and a color adds 26 to make 65562, whose
      // 0x10000 bit sets ids 26..29. Other non-keyword units and keywords 10, 25 and 26 add 30
      // (ids 30..33); other keywords add 34 (ids 34..37).
      int target = id - 131072;
      byUnit: switch (unit) {
        case 16:
          switch (value) {
            case 2:
              // At the first position, keyword 2 is also sent to the three groups 65566, 65570 and
              // 65562.
              if (position == 0) {
                setExpanded(65566, value, unit, 0);
                setExpanded(65570, value, unit, 0);
                setExpanded(65562, value, unit, 0);
              }
              break;
            case 10:
            case 25:
            case 26:
              target += 30;
              break byUnit;
            default:
              break;
          }
          target += 34;
          break;
        case 17:
          target += 26;
          break;
        default:
          target += 30;
          break;
      }
      setExpanded(target, value, unit, 0);
    } else if ((id & 0x10000) != 0) {
      // four-sided shorthand: position selects the sides
      int first = id - 65536;
      // Position 0 fills all four sides, and later positions overwrite: 1 the second and fourth, 2
      // the third, 3 the fourth. So 1px 2px 3px at positions 0, 1 and 2 ends as 1, 2, 3, 2;
      // positions above 3 are dropped.
      switch (position) {
        case 0:
          set(first, value, unit);
          set(first + 1, value, unit);
          set(first + 2, value, unit);
          set(first + 3, value, unit);
          break;
        case 1:
          set(first + 1, value, unit);
          set(first + 3, value, unit);
          break;
        case 2:
          set(first + 2, value, unit);
          break;
        case 3:
          set(first + 3, value, unit);
          break;
        default:
          break;
      }
    } else {
      switch (id) {
        case 4096:
          // Keyword 2 at the first position marks all five sub-attributes with keyword 2.
          if (unit == 16 && value == 2 && position == 0) {
            set(0, 2, (byte) 16);
            set(50, 2, (byte) 16);
            set(48, 2, (byte) 16);
            set(49, 2, (byte) 16);
            set(51, 2, (byte) 16);
            break;
          }
          // A color goes to attribute 0 and keywords 20..23 to attribute 50; keywords 3 and 4 are
          // dropped.
          if (unit == 17) {
            set(0, value, (byte) 17);
            break;
          }
          if (unit == 16 && (value == 23 || value == 20 || value == 21 || value == 22)) {
            set(50, value, (byte) 16);
            break;
          }
          if (unit == 16 && (value == 3 || value == 4)) {
            break;
          }
          // Other values go to 4097; position 0 is passed only while neither 48 nor 49 is set, so
          // the first such value fills 48 and later ones fill 49.
          if (!isSet(48) && !isSet(49)) {
            setExpanded(4097, value, unit, 0);
            break;
          }
          setExpanded(4097, value, unit, 1);
          break;
        case 4097:
          // Keywords 56 and 58 go to 49, 57 and 59 go to 48, and others fill 48 first, then 49.
          if (unit == 16) {
            switch (value) {
              case 56:
              case 58:
                set(49, value, (byte) 16);
                break;
              case 57:
              case 59:
                set(48, value, (byte) 16);
                break;
              default:
                if (!isSet(48)) {
                  set(48, value, unit);
                  break;
                }
                if (!isSet(49)) {
                  set(49, value, unit);
                }
                break;
            }
          } else if (position == 0) {
            set(48, value, unit);
          } else {
            set(49, value, unit);
          }
          // Whatever is still missing gets a default: keyword 8 after a keyword, otherwise 50000
          // with unit 1. Example: a lone 10px at position 0 sets 48 to 10000 in px, then 49 to
          // 50000 in percent.
          if (!isSet(48)) {
            if (unit == 16) {
              set(48, 8, (byte) 16);
            } else {
              set(48, 50000, (byte) 1);
            }
          }
          if (!isSet(49)) {
            if (unit == 16) {
              set(49, 8, (byte) 16);
              break;
            }
            set(49, 50000, (byte) 1);
          }
          break;
        case 4098:
          // The first value resets ids 7..12 to their default keywords, so parts left out of the
          // shorthand do not keep earlier settings.
          if (position == 0) {
            set(7, 0, (byte) 16);
            set(8, 9, (byte) 16);
            set(9, 9, (byte) 16);
            set(10, 9, (byte) 16);
            set(11, 10, (byte) 16);
            set(12, 9, (byte) 16);
          }
          // Keywords are routed by value to ids 11, 8, 9 or 10, and keyword 2 at the first
          // position marks all six ids; other keywords are ignored.
          if (unit == 16) {
            switch (value) {
              case 2:
                if (position == 0) {
                  set(7, 2, (byte) 16);
                  set(8, 2, (byte) 16);
                  set(9, 2, (byte) 16);
                  set(10, 2, (byte) 16);
                  set(11, 2, (byte) 16);
                  set(12, 2, (byte) 16);
                }
                break;
              case 10:
              case 60:
              case 61:
              case 62:
              case 63:
              case 64:
              case 65:
              case 66:
              case 67:
                set(11, value, (byte) 16);
                break;
              case 68:
              case 69:
                set(8, value, (byte) 16);
                break;
              case 70:
                set(9, value, (byte) 16);
                break;
              case 71:
              case 72:
              case 73:
                set(10, value, (byte) 16);
                break;
              default:
                break;
            }
            break;
          }
          if (unit == 0) {
            // A bare number is accepted as a weight only when it is a multiple of 100 between 100
            // and 900. Numbers arrive scaled by 1000, so this check compares against
            // 100000..900000.
            if (value % 100000 == 0 && value >= 100000 && value <= 900000) {
              set(10, value, unit);
            }
            break;
          }
          // values after a '/' get position 100 and above
          if (position < 100) {
            set(11, value, unit);
            break;
          }
          set(12, value, unit);
          break;
        case 4099:
          // Keyword 2 at the first position marks ids 14 and 15; keywords 80 and 81 go to 14, and
          // anything else, other keywords included, goes to 15.
          if (position == 0 && unit == 16 && value == 2) {
            set(14, 2, (byte) 16);
            set(15, 2, (byte) 16);
            break;
          }
          if (unit == 16 && (value == 80 || value == 81)) {
            set(14, value, (byte) 16);
            break;
          }
          set(15, value, unit);
          break;
        default:
          set(id, value, unit);
          break;
      }
    }
    return this;
  }

  /**
   * Accepts '#' followed by hex digits, or a name whose lookup unit is 17, and sends the opaque
   * color through setExpanded with mode as the position. Text that fails to parse as hex, and
   * names of other kinds, are ignored.
   */
  public final void setColor(int attribute, String color, int mode) {
    if (color.length() > 0 && color.charAt(0) == '#') {
      try {
      int rgb = Integer.parseInt(color.substring(1), 16);
      // For a four-character string, the parsed value is rebuilt from shifted, masked copies of
      // itself before the alpha bits are added.
      if (color.length() == 4) {
        rgb = (rgb & 0xf) | ((rgb & 0xff) << 4) | ((rgb & 0xff0) << 8) | ((rgb & 0xf00) << 12);
      }
      setExpanded(attribute, 0xFF000000 | rgb, (byte) 17, mode);
      } catch (NumberFormatException nfe) {

      }
    } else {
      long value = lookupIdent(StringUtil.hashName(color.toLowerCase()));
      if (value != -1 && value >>> 32 == 17L) {
        setExpanded(attribute, (int)value, (byte) 17, mode);
      }
    }
  }

  /**
   * Returns the stored value or a fixed per-attribute default; attribute 43 stored with unit 1
   * reports 1 instead of its value. Unset ids 26..29 loop round to attribute 4, so they report its
   * value, whether set or default.
   */
  public final int getValueOrDefault(int attribute) {
    while (true) {
      if (isSet(attribute)) {
        if (attribute == 43 && priorities[attribute] == 1) {
          return 1;
        }
        return values[attribute];
      }
      switch (attribute) {
      case 0:
        return 0;
      case 1:
        return 24;
      case 3:
        return 56;
      case 4:
        return 0;
      case 5:
        return 37;
      case 6:
        return 52;
      case 8: case 9: case 10: case 12:
        return 9;
      case 11: case 30: case 31: case 32: case 33:
        return 10;
      case 14:
        return 81;
      case 15:
        return 82;
      case 16:
        return 59;
      case 20: case 54:
        return 6;
      case 21:
        return 9;
      case 26: case 27: case 28: case 29:
        attribute = 4;
        continue;
      case 42: case 43:
      case 56: case 57: case 58: case 59:
      case 61: case 62: case 63:
        return 1;
      case 50:
        return 20;
      case 55:
        return 100;
      case 60:
        return 111;
      default:
        return 0;
      }
    }
  }

  /**
   * Mirrors getValueOrDefault for units: the stored code when set, otherwise 17 for ids 0, 4 and
   * 26..29, 0 or 1 for a few listed ids, and 16 for every other id.
   */
  public final int getDefaultUnit(int attribute) {
    if (isSet(attribute)) {
      return priorities[attribute];
    }
    switch (attribute) {
    case 0: case 4:
    case 26: case 27: case 28: case 29:
      return 17;
    case 18: case 38: case 39: case 40:
    case 41: case 44: case 46:
      return 0;
    case 48: case 49:
      return 1;
    default:
      return 16;
    }
  }

  /**
   * Keywords 38, 39 and 42 in attribute 5 return true. Otherwise false needs all of these: no
   * textValue, keyword 37 in attribute 5 (its default), zero pixel widths for 30..33, attribute 55
   * not keyword 102, and neither 42 nor 43 holding a number, percentage or dimension unit.
   */
  public final boolean requiresBox() {
    int display;
    if ((display = getKeyword(5)) != 38 && display != 42 && display != 39) {
      if (textValue == null && getKeyword(5) == 37 && getPx(32) == 0 && getPx(33) == 0
          && getPx(31) == 0 && getPx(30) == 0 && getKeyword(55) != 102
          && !isLength(43) && !isLength(42)) {
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Unit codes 0..9 count, which covers plain numbers, percentages and suffixed dimensions;
   * keywords (16), colors (17) and the unknown-suffix code -1 do not.
   */
  private boolean isLength(int attribute) {
    switch (getDefaultUnit(attribute)) {
    case 0: case 2: case 3: case 4: case 5:
    case 6: case 7: case 8: case 9:
      return true;
    case 1:
      return true;
    default:
      return false;
    }
  }

  /**
   * Converts an attribute to whole pixels, truncating at each integer division. Ids 30..33 first
   * consult ids 34..37: a zero there gives 0, keywords give 1, 3 or 2, and negative values clamp
   * to 0. Keyword sizes in attribute 11 use a fixed table that falls back to 16.
   */
  private int getPx(int attribute) {
    int unit = getDefaultUnit(attribute);
    int value = getValueOrDefault(attribute);
    if (attribute >= 30 && attribute <= 33) {
      if (getValueOrDefault(attribute - 30 + 34) == 0) {
        return 0;
      }
      if (unit == 16) {
        switch (value) {
        case 25:
          return 1;
        case 26:
          return 3;
        default:
          return 2;
        }
      }
      if (value < 0) {
        return 0;
      }
    }
    if (value == 0) {
      return 0;
    }
    if (attribute == 11 && unit == 16) {
      switch (value) {
      case 60:
        return 9;
      case 61:
        return 11;
      case 62: case 67:
        return 13;
      case 63: case 66:
        return 19;
      case 64:
        return 22;
      case 65:
        return 27;
      default:
        return 16;
      }
    }
    // values are stored in thousandths of the unit
    switch (unit) {
    // Example at dpi 100: 12pt is 12000 with unit 8, giving 12000 * 100 / 72 / 1000 = 16, and
    // 1.5em is 1500 * 16 / 1000 = 24. Plain numbers, percentages and keywords reach the default
    // branch and give 0.
    case 2:
      return value * dpi * 100 / 254 / 1000;
    case 3:
      return value * defaultFontSize / 1000;
    case 4:
      return value * defaultFontSize / 2000;
    case 5:
      return value * dpi / 1000;
    case 6:
      return value * dpi * 10 / 254 / 1000;
    case 7:
      return value * dpi / 6 / 1000;
    case 8:
      return value * dpi / 72 / 1000;
    case 9:
      return value / 1000;
    default:
      return 0;
    }
  }

  /**
   * Returns the value only when the unit is 16, else -1, so callers can compare against keyword
   * numbers without checking the unit.
   */
  private int getKeyword(int attribute) {
    return getDefaultUnit(attribute) == 16 ? getValueOrDefault(attribute) : -1;
  }

  /**
   * Linear search using equals, with a null target matched by identity; returns -1 when absent.
   */
  private static int indexOf(Object[] values, Object o) {
    for (int i = 0; i < values.length; ++i) {
      if (o == null) {
        if (values[i] == null) {
          return i;
        }
      } else if (o.equals(values[i])) {
        return i;
      }
    }
    return -1;
  }

  // the unit is stored in the upper 32 bits, the value in the lower ones
  private static long lookupIdent(int hash) {
    // Unknown hashes give -1, which callers test before splitting the long into value and unit.
    switch (hash) {
      case -2097775628: return 68719476803L;
      case -2066486382: return 68719476830L;
      case -2060777164: return 68719476825L;
      case -2056651464: return 68719476826L;
      case -2050700239: return 68719476823L;
      case -2042894484: return 68719476782L;
      case -2015795701: return 68719476822L;
      case -1989684389: return 68719476783L;
      case -1845523225: return 68719476784L;
      case -1765638420: return 68719476844L;
      case -1726194350: return 73014444032L;
      case -1720785339: return 68719476847L;
      case -1657669071: return 68719476805L;
      case -1551130623: return 68719476786L;
      case -1488413581: return 68719476831L;
      case -1478578663: return 68719476827L;
      case -1472627438: return 68719476824L;
      case -1432650703: return 68719476828L;
      case -1408726129: return 68719476780L;
      case -1383482894: return 68719476808L;
      case -1383228885: return 68719476794L;
      case -1364013995: return 68719476744L;
      case -1360216880: return 68719476819L;
      case -1341109026: return 68719476856L;
      case -1340773068: return 68719476855L;
      case -1338941519: return 68719476764L;
      case -1325970902: return 68719476763L;
      case -1325958191: return 68719476766L;
      case -1270571294: return 68719476775L;
      case -1249482096: return 68719476839L;
      case -1237466118: return 68719476767L;
      case -1217487446: return 68719476743L;
      case -1183997287: return 68719476773L;
      case -1183789060: return 68719476816L;
      case -1178781136: return 68719476804L;
      case -1171789332: return 68719476842L;
      case -1109939049: return 68719476802L;
      case -1106037339: return 68719476817L;
      case -1081301904: return 77301022720L;
      case -1078030475: return 68719476746L;
      case -1074341483: return 68719476851L;
      case -1039745817: return 68719476745L;
      case -1039592053: return 68719476854L;
      case -1026963764: return 68719476840L;
      case -1008851410: return 77309388032L;
      case -1005510060: return 68719476770L;
      case -1004790603: return 68719476850L;
      case -976943172: return 77301022848L;
      case -934531685: return 68719476756L;
      case -919868505: return 68719476776L;
      case -907680051: return 68719476739L;
      case -902311155: return 77305266368L;
      case -894674659: return 68719476820L;
      case -892481938: return 68719476836L;
      case -798843346: return 68719476801L;
      case -792037382: return 68719476796L;
      case -734239628: return 77309411072L;
      case -724648153: return 68719476759L;
      case -718838695: return 68719476777L;
      case -702555238: return 68719476779L;
      case -632085587: return 68719476741L;
      case -554435892: return 68719476837L;
      case -519653673: return 77309346047L;
      case -514507343: return 68719476846L;
      case -436782906: return 68719476757L;
      case -436782905: return 68719476758L;
      case -289731865: return 68719476787L;
      case -273629643: return 68719476785L;
      case 111267: return 68719476853L;
      case 112785: return 77309345792L;
      case 114240: return 68719476848L;
      case 115029: return 68719476792L;
      case 3002044: return 77292699647L;
      case 3005871: return 68719476737L;
      case 3027034: return 77292634367L;
      case 3029637: return 68719476807L;
      case 3029889: return 68719476772L;
      case 3083669: return 68719476818L;
      case 3181155: return 77301055616L;
      case 3202370: return 68719476789L;
      case 3317767: return 68719476795L;
      case 3321813: return 77292699392L;
      case 3374006: return 77292634240L;
      case 3387192: return 68719476736L;
      case 3529469: return 68719476788L;
      case 3555932: return 77292667008L;
      case 3559065: return 68719476761L;
      case 93818879: return 77292634112L;
      case 93826908: return 68719476843L;
      case 93832333: return 68719476774L;
      case 97445748: return 68719476740L;
      case 98619139: return 77292666880L;
      case 100360477: return 68719476769L;
      case 102742843: return 68719476799L;
      case 105832923: return 77301055488L;
      case 108364693: return 68719476768L;
      case 108511772: return 68719476793L;
      case 109548807: return 68719476798L;
      case 109618859: return 68719476765L;
      case 109801339: return 68719476849L;
      case 110115790: return 68719476778L;
      case 110330781: return 68719476762L;
      case 111112451: return 68719476771L;
      case 113101865: return 77309411327L;
      case 170546243: return 68719476809L;
      case 223523538: return 68719476845L;
      case 466743410: return 68719476742L;
      case 517313958: return 68719476800L;
      case 524119922: return 68719476797L;
      case 529818312: return 68719476841L;
      case 610604766: return 68719476781L;
      case 1183323111: return 68719476806L;
      case 1302823715: return 68719476760L;
      case 1542263633: return 68719476821L;
      case 1690108619: return 68719476852L;
      case 1728122231: return 68719476838L;
      case 1850686288: return 68719476829L;
      case 1946980603: return 68719476738L;
    }
    return -1;
  }
}
