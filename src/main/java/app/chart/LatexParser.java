/*
 * Turns a command's first argument into a tree of math layout nodes. parse reads that argument
 * into a flat TokenList through LatexTokenReader. convertTokens then scans the list, gathering
 * backslash names and parenthesised, separator-split arguments, and builds one GroupNode per
 * command keyword, recursing into each argument; other characters become single-character
 * TextNodes. The result sits in a display group that holds a line group, inside a new paragraph.
 * Every node built shares the format field, which parse sets before conversion.
 */
package app.chart;

import app.render.KeywordTable;
import app.render.Numbers;
import app.render.RegexMatch;
import app.render.RegexPattern;
import app.render.Resource;
import app.render.StringFormat;
import app.render.StringUtil;
import app.render.SvgFormat;
import app.util.CollectionUtils;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Converts a limited version of math-ish LaTeX to nodes.
 */
public class LatexParser extends Command
{
   /**
    * Splits a collected name into its command letters and trailing digits, so "\co3" gives "\co"
    * and "3", and "\vs12" gives "\vs" and "12". For "\al" the digit group is absent, which is why
    * callers test it with isInteger before parsing.
    */
   public static RegexPattern TOKEN_PATTERN = new RegexPattern("(\\\\[^\\d]+)(\\d+)?", 0);

   /**
    * Returns the format of the text child that findChild reports for kind 21, or the group's own
    * format when there is none. The \s case uses this to give its filler cell the format of the
    * cell it just filled.
    */
   public static TextFormat resolveFormat(GroupNode group) {
      TextNode textNode = (TextNode) group.findChild(21, 0, true);
      if (textNode != null) {
         return textNode.format;
      }
      return group.format;
   }

   /**
    * Used by the matrix cases to add each row: the new group is placed at the parent's anchor with
    * the wrapped flag given, and it is returned so the caller can insert cells into it.
    */
   public static GroupNode appendGroup(GroupNode group, TextFormat format, boolean wrapped) {
      GroupOptions o = new GroupOptions();
      o.wrapped = wrapped;

      GroupNode newGroup = new GroupNode(group.getContext(), o, format);
      group.insertChild(newGroup, group.anchor, true);
      return newGroup;
   }

   public static final KeywordTable KEYWORDS = new KeywordTable(
      "\\a", "\\b", "\\d", "\\f", "\\i", "\\l", "\\o", "\\r", "\\s", "\\x", "\\al", "\\ac", "\\ar", "\\co", "\\vs", "\\hs", "\\rc", "\\lc", "\\bc", "\\su", "\\pr", "\\in", "\\fc",
      "\\vc", "\\up", "\\do", "\\ai", "\\di", "\\to", "\\bo", "\\le", "\\ri");

   /**
    * Format given to every group that convertTokens creates. parse assigns it from the start's
    * current format before calling convertTokens, so a call made earlier sees the field's default
    * of null.
    */
   public TextFormat format;

   public LatexParser() {
   }

   @Override
   public final ParseResult parse() {
      // When the command has no first argument, readGroup returns TokenList.EMPTY, which takes the
      // empty branch below.
      TokenList tokens = LatexTokenReader.readGroup(this);

      Node item;

      try {
         tokens = tokens.copy();

         // An empty argument yields an empty TextNode instead of a display group.
         if (tokens.value.length <= 0) {
            item = new TextNode(getStart().getContext(), "");
         }
         else {
            this.format = getStart().formats.get();

            // The nesting is display group, then line group, then the converted nodes. displayMode
            // is set only after the children are attached.
            GroupNode displayNode = new GroupNode(getStart().getContext(), new DisplayOptions(), format);
            GroupNode lineNode = new GroupNode(getStart().getContext(), new LineOptions(), format);
            displayNode.insertChild(lineNode, displayNode.anchor, true);

            appendAll(lineNode, convertTokens(tokens));
            displayNode.displayMode = true;

            item = displayNode;
         }
      }
      catch (Exception exception) {
         TextNode errorNode = new TextNode(getStart().getContext(), "Error!");
         item = errorNode;
         errorNode.format = getStart().formats.get();
         errorNode.getFormatting().applyStyle(60, true);
      }

      // Either the converted node or the error node is placed in a new paragraph built with the
      // document's current paragraph settings. The returned ParseResult names that same node as
      // both its start and its end.
      ParagraphNode paragraphNode = new ParagraphNode(getStart().getContext(), getStart().getDocument().paragraphs.get(), new TextFormat());
      paragraphNode.insertChild(item, paragraphNode.anchor, true);

      return new ParseResult(item, true, item, true);
   }

   /**
    * Appends in list order with addChild, whereas the builders elsewhere insert at the parent's
    * anchor.
    */
   public static void appendAll(ContainerNode parent, ArrayList<Node> items) {
      for (Node element : items) {
         parent.addChild(element);
      }
   }

   /**
    * Scans the tokens once, left to right, and uses openParens as a depth counter. At depth 0
    * plain characters become text nodes, and a backslash starts a name that later letters extend.
    * The closing parenthesis that returns to depth 0 turns the collected names and arguments into
    * one node. Everything inside parentheses, including nested pairs and deeper separators, is
    * buffered raw in argBuilder and converted later by a recursive call on that argument. Null or
    * empty input gives an empty list.
    */
   public final ArrayList<Node> convertTokens(TokenList tokens) {
      ArrayList<Node> list = new ArrayList<>();
      if (tokens == null || tokens.value.length == 0) {
         return list;
      }

      // Characters of the name being read, starting with its backslash.
      StringBuilder nameBuilder = new StringBuilder();
      // Buffer for the current argument. Each finished argument is copied out of it and it is then
      // cleared for reuse.
      TokenBuilder argBuilder = new TokenBuilder(2, null);
      // Finished names in order. The first is the command, and the rest are its modifiers.
      ArrayList<String> names = new ArrayList<>();
      // Arguments finished at depth 1. When a command closes, this always holds at least one
      // entry, because the closing parenthesis adds the last argument even if it is empty.
      ArrayList<TokenList> args = new ArrayList<>();
      // Stack of the '(' tokens that are still open. Its size is the current nesting depth.
      ArrayList<Token> openParens = new ArrayList<>();

      for (int index = 0; index < tokens.value.length; index++) {
         Token token = tokens.get(index);

         // At top level a backslash first stores any name already in progress and then starts a
         // new one, so "\b\bc" yields two names. Inside parentheses a backslash falls through to
         // the final branch and is buffered like any other character.
         if (token.value == '\\' && openParens.size() == 0) {
            if (nameBuilder.length() != 0) {
               names.add(StringFormat.normalizeName(nameBuilder.toString()));
               nameBuilder.setLength(0);
            }
            nameBuilder.append(token.value);
         }
         else if (token.value == '(') {
            // A '(' right after a lone backslash is escaped. It completes the name "\(", which
            // bracket commands read as a bracket character, and it opens no argument.
            if (nameBuilder.length() == 1) {
               nameBuilder.append(token.value);
            }
            else {
               // Otherwise a name pending at top level is completed before the group opens. A '('
               // at depth one or more is also pushed into argBuilder, so the nested pair survives
               // in the argument text that a recursive call later parses. The outermost '(' is not
               // buffered.
               if (nameBuilder.length() != 0 && openParens.size() == 0) {
                  names.add(StringFormat.normalizeName(nameBuilder.toString()));
                  nameBuilder.setLength(0);
               }

               if (openParens.size() > 0) {
                  CollectionUtils.push(argBuilder.stack, token);
               }
               openParens.add(token);
            }
         }
         else if (token.value == ')') {
            // Same escape as for '(': "\)" becomes a name instead of closing a group.
            if (nameBuilder.length() == 1) {
               nameBuilder.append(token.value);
            }
            else {
               // The outermost ')' completes the last argument and the whole command; deeper ones
               // are only buffered further down.
               if (openParens.size() == 1) {
                  // The buffer is copied because it is cleared next and reused for the following
                  // argument.
                  args.add(argBuilder.build().copy());
                  argBuilder.clear();
                  nameBuilder.setLength(0);

                  if (names.size() != 0) {
                     String command = names.get(0);

                     // Only the command name is lowercased before lookup, so "\F" acts as "\f".
                     // The modifier lookups below use names exactly as they were collected.
                     int keyIndex = KEYWORDS.indexOf(command.toLowerCase());

                     GroupNode groupNode;
                     switch (keyIndex)
                     {
                        // \a builds a matrix. For example, "\a\co3(a,b,c,d)", with ',' as
                        // separator, sets columns to 3, gives each of the three columns the same
                        // spec, and lays out the arguments three per row: a, b, c in the first row
                        // and d in a second row.
                        case 0: {
                           MatrixOptions matrix = new MatrixOptions();
                           groupNode = new GroupNode(getStart().getContext(), matrix, this.format);

                           ColumnSpec columnSpec = new ColumnSpec();
                           int columns = 1;

                           for (String name : names) {
                              RegexMatch match = TOKEN_PATTERN.match(name);
                              // The command part is normalized and looked up. The number defaults
                              // to 0 when the name carries no digits.
                              String tokenKey = StringFormat.normalizeName(match.groups().group(1).value);

                              int number = 0;
                              if (StringUtil.isInteger(match.groups().group(2).value)) {
                                 number = Numbers.parseOrZero(match.groups().group(2).value);
                              }

                              switch (KEYWORDS.indexOf(tokenKey))
                              {
                                 case 10:
                                    columnSpec.add(1);
                                    break;

                                 case 11:
                                    columnSpec.add(2);
                                    break;

                                 case 12:
                                    columnSpec.add(3);
                                    break;

                                 case 13:
                                    // columns starts at 1 and only grows, so "\co0" or a missing
                                    // \co still gives one column.
                                    columns = Math.max(columns, number);
                                    break;

                                 case 14:
                                    // \vs sets row alignment 3 and a row spacing converted from
                                    // its digits by SvgFormat.toPoints. \hs does the same for
                                    // columns.
                                    matrix.setRowAlign(3);
                                    matrix.setRowSpacing(SvgFormat.toPoints(number));
                                    break;

                                 case 15:
                                    matrix.setColumnAlign(3);
                                    matrix.setColumnSpacing(SvgFormat.toPoints(number));
                                    break;
                              }
                           }

                           // Each column receives columnSpec.build(), with all alignments gathered
                           // from every \al, \ac and \ar name, whatever order they came in.
                           for (int column = 0; column < columns; column++) {
                              matrix.columns.add(columnSpec.build(), 1);
                           }

                           matrix.setGap(25);

                           ContainerNode row = appendGroup(groupNode, this.format, false);

                           int cellCount = 0;
                           for (TokenList arg : args) {
                              // A new row begins once the current row holds `columns` cells.
                              if (cellCount >= columns) {
                                 row = appendGroup(groupNode, this.format, false);
                                 cellCount = 0;
                              }

                              GroupNode cell = new GroupNode(getStart().getContext(),
                                                             new SpacingOptions(8),
                                                             this.format);
                              appendAll(cell, convertTokens(arg));

                              row.insertChild(cell, row.anchor, true);
                              cellCount++;
                           }
                        }
                        break;

                        // \b builds a bracket pair around its first argument only. Modifiers apply
                        // to the escaped name that follows them. For example, "\b\lc\(\rc\)(x)"
                        // runs as follows: \lc directly after \b clears both sides, then "\(" sets
                        // the left side; \rc follows \lc, so nothing is cleared, then "\)" sets
                        // the right side. The result is (x).
                        case 1: {
                           BracketOptions brackets = new BracketOptions();
                           String previous = "";

                           for (String name : names) {
                              int nameIndex = KEYWORDS.indexOf(name);
                              if (nameIndex != 1) {
                                 switch (nameIndex)
                                 {
                                    case 16:
                                    case 17:
                                    case 18:
                                       // Only a modifier that directly follows \b clears both
                                       // sides, so a side that no later name sets shows no
                                       // bracket.
                                       if ("\\b".equals(previous)) {
                                          brackets.setLeft('\0');
                                          brackets.setRight('\0');
                                       }
                                       break;

                                    // The bracket character is the second character of the escaped
                                    // name. After \rc it sets the right side, after \lc the left
                                    // side, and after \bc the left side plus its partner for '{',
                                    // '[', '(' or '<', or the same character otherwise. Each
                                    // continue leaves previous unchanged, and a name with no
                                    // modifier before it is ignored.
                                    default: {
                                       char closing;
                                       switch (KEYWORDS.indexOf(previous))
                                       {
                                          case 16:
                                             closing = name.charAt(1);
                                             break;

                                          case 17:
                                             brackets.setLeft(name.charAt(1));
                                             continue;

                                          case 18:
                                             brackets.setLeft(name.charAt(1));
                                             closing = name.charAt(1);
                                             switch (closing)
                                             {
                                                case '{':
                                                   closing = '}';
                                                   break;

                                                case '[':
                                                   closing = ']';
                                                   break;

                                                case '(':
                                                   closing = ')';
                                                   break;

                                                case '<':
                                                   closing = '>';
                                                   break;
                                             }
                                             break;

                                          default:
                                             continue;
                                       }
                                       brackets.setRight(closing);
                                       continue;
                                    }
                                 }
                              }
                              previous = name;
                           }

                           groupNode = new GroupNode(
                              getStart().getContext(), brackets, this.format);

                           GroupNode bracketLine = new GroupNode(
                              getStart().getContext(),
                              new SpacingOptions(8),
                              this.format);

                           appendAll(bracketLine, convertTokens(args.get(0)));
                           groupNode.insertChild(bracketLine, groupNode.anchor, true);
                        }
                        break;

                        // \d yields an empty break group, and its arguments are not converted.
                        case 2: {
                           groupNode = new GroupNode(getStart().getContext(),
                                                     new BreakOptions(), this.format);
                        }
                        break;

                        // \f puts the first argument in the part with spacing 12 and the second in
                        // the part with spacing 11. With fewer than two arguments, args.get(1)
                        // throws, and parse shows "Error!".
                        case 3: {
                           FractionOptions fraction = new FractionOptions();
                           groupNode = new GroupNode(getStart().getContext(), fraction, this.format);

                           GroupNode firstPart = new GroupNode(getStart().getContext(),
                                                               new SpacingOptions(12),
                                                               this.format);

                           GroupNode secondPart = new GroupNode(getStart().getContext(),
                                                                new SpacingOptions(11),
                                                                this.format);

                           groupNode.insertChild(firstPart, groupNode.anchor, true);
                           groupNode.insertChild(secondPart, groupNode.anchor, true);

                           appendAll(firstPart, convertTokens(args.get(0)));
                           appendAll(secondPart, convertTokens(args.get(1)));
                        }
                        break;

                        // \i starts with align 1 and flag true. \su and \pr set fixed letters, and
                        // \in sets align 0. \fc or \vc takes the second character of the next name
                        // as the letter, with flag false or true; for example, "\i\fc\S(a,b,c)"
                        // uses 'S' with flag false. Three arguments are required and fill the
                        // parts with spacing 24, 25 and 8.
                        case 4: {
                           CasesOptions cases = new CasesOptions();
                           cases.setAlign(1);
                           cases.setFlag(true);

                           String previous = "";
                           for (String name : names) {
                              char letter;
                              switch (KEYWORDS.indexOf(name))
                              {
                                 case 19:
                                    letter = (char) 8721;
                                    break;

                                 case 20:
                                    letter = (char) 8719;
                                    break;

                                 case 21:
                                    cases.setAlign(0);
                                    continue;

                                 case 22:
                                 case 23:
                                    previous = name;
                                    continue;

                                 default:
                                    switch (KEYWORDS.indexOf(previous))
                                    {
                                       case 22:
                                          cases.setLetter(name.charAt(1));
                                          cases.setFlag(false);
                                          break;

                                       case 23:
                                          cases.setLetter(name.charAt(1));
                                          cases.setFlag(true);
                                          break;
                                    }
                                    continue;
                              }

                              // Reached only for \su and \pr, because every other branch continues
                              // the loop.
                              cases.setLetter(letter);
                           }

                           groupNode = new GroupNode(
                              getStart().getContext(), cases, this.format);

                           GroupNode firstPart = new GroupNode(
                              getStart().getContext(),
                              new SpacingOptions(24),
                              this.format);

                           GroupNode secondPart = new GroupNode(
                              getStart().getContext(),
                              new SpacingOptions(25),
                              this.format);

                           GroupNode thirdPart = new GroupNode(
                              getStart().getContext(),
                              new SpacingOptions(8),
                              this.format);

                           groupNode.insertChild(firstPart, groupNode.anchor, true);
                           groupNode.insertChild(secondPart, groupNode.anchor, true);
                           groupNode.insertChild(thirdPart, groupNode.anchor, true);

                           appendAll(firstPart, convertTokens(args.get(0)));
                           appendAll(secondPart, convertTokens(args.get(1)));
                           appendAll(thirdPart, convertTokens(args.get(2)));
                        }
                        break;

                        // \l has blank sides and places one cell per argument, in order. Its
                        // separator is ';' when the decimal separator is ',' and ',' otherwise,
                        // the same choice convertTokens uses to split arguments.
                        case 5: {
                           BracketOptions brackets = new BracketOptions();
                           brackets.setLeft(' ');
                           brackets.setRight(' ');
                           brackets.setSeparator(Numbers.decimalSeparator() == ',' ? ';' : ',');

                           groupNode = new GroupNode(getStart().getContext(), brackets, this.format);

                           for (TokenList arg : args) {
                              GroupNode cell = new GroupNode(
                                 getStart().getContext(),
                                 new SpacingOptions(8),
                                 this.format);

                              groupNode.insertChild(cell, groupNode.anchor, true);
                              appendAll(cell, convertTokens(arg));
                           }
                        }
                        break;

                        // \o builds one wrapped row with one cell and one column per argument.
                        // Each column gets the alignment spec from the \al, \ac and \ar names,
                        // which are matched whole here, without splitting off digits.
                        case 6: {
                           MatrixOptions matrix = new MatrixOptions();
                           groupNode = new GroupNode(getStart().getContext(), matrix, this.format);
                           ContainerNode row = appendGroup(groupNode, this.format, true);

                           ColumnSpec columnSpec = new ColumnSpec();
                           for (String name : names) {
                              switch (KEYWORDS.indexOf(name))
                              {
                                 case 10:
                                    columnSpec.add(1);
                                    break;

                                 case 11:
                                    columnSpec.add(2);
                                    break;

                                 case 12:
                                    columnSpec.add(3);
                                    break;
                              }
                           }

                           for (TokenList arg : args) {
                              GroupNode cell = new GroupNode(
                                 getStart().getContext(),
                                 new SpacingOptions(8),
                                 this.format);

                              row.insertChild(cell, row.anchor, true);

                              matrix.columns.add(columnSpec.build(), 1);

                              appendAll(cell, convertTokens(arg));
                           }
                        }
                        break;

                        case 7: {
                           StackOptions stack = new StackOptions();
                           groupNode = new GroupNode(getStart().getContext(), stack, this.format);
                           // With exactly one argument, the part with spacing 7 stays empty, the
                           // argument goes in the part with spacing 8, and limits are turned on.
                           // The break leaves the switch, so the group is still added to the list.
                           if (args.size() == 1) {
                              GroupNode bar = new GroupNode(
                                 getStart().getContext(),
                                 new SpacingOptions(7),
                                 this.format);

                              groupNode.insertChild(bar, groupNode.anchor, true);

                              GroupNode body = new GroupNode(
                                 getStart().getContext(),
                                 new SpacingOptions(8),
                                 this.format);

                              appendAll(body, convertTokens(args.get(0)));
                              groupNode.insertChild(body, groupNode.anchor, true);
                              stack.setLimits(true);
                              break;
                           }

                           // With two or more arguments, the first fills the part with spacing 7
                           // and the second the part with spacing 8; any further arguments are
                           // ignored.
                           GroupNode bar = new GroupNode(
                              getStart().getContext(),
                              new SpacingOptions(7),
                              this.format);

                           appendAll(bar, convertTokens(args.get(0)));
                           groupNode.insertChild(bar, groupNode.anchor, true);

                           bar = new GroupNode(
                              getStart().getContext(),
                              new SpacingOptions(8),
                              this.format);

                           appendAll(bar, convertTokens(args.get(1)));
                           groupNode.insertChild(bar, groupNode.anchor, true);
                        }
                        break;

                        case 8: {
                           MatrixOptions matrix = new MatrixOptions();
                           matrix.setRowAlign(3);
                           matrix.columns.add(new ColumnSpec(), 1);

                           groupNode = new GroupNode(
                              getStart().getContext(), matrix, this.format);

                           ContainerNode firstRow = appendGroup(groupNode, this.format, false);

                           GroupNode firstCell = new GroupNode(
                              getStart().getContext(),
                              new SpacingOptions(8),
                              this.format);

                           firstRow.insertChild(firstCell, firstRow.anchor, true);

                           ContainerNode secondRow = appendGroup(groupNode, this.format, false);

                           GroupNode secondCell = new GroupNode(
                              getStart().getContext(),
                              new SpacingOptions(8),
                              this.format);

                           secondRow.insertChild(secondCell, secondRow.anchor, true);

                           for (String name : names) {
                              RegexMatch match = TOKEN_PATTERN.match(name);
                              String tokenKey = StringFormat.normalizeName(match.groups().group(1).value);

                              int number = 0;
                              if (StringUtil.isInteger(match.groups().group(2).value)) {
                                 number = Numbers.parseOrZero(match.groups().group(2).value);
                              }

                              switch (KEYWORDS.indexOf(tokenKey))
                              {
                                 case 24: {
                                    // The filled cell is converted first, because the filler takes
                                    // its format from that cell through resolveFormat.
                                    appendAll(firstCell, convertTokens(args.get(0)));
                                    appendAll(secondCell, convertTokens(TokenList.join(" ", resolveFormat(firstCell))));
                                 }
                                 break;

                                 case 25: {
                                    appendAll(secondCell, convertTokens(args.get(0)));
                                    appendAll(firstCell, convertTokens(TokenList.join(" ", resolveFormat(secondCell))));
                                 }
                                 break;

                                 default:
                                    continue;
                              }
                              matrix.setRowSpacing(SvgFormat.toPoints(number));
                           }
                        }
                        break;

                        // \x starts with all four sides on. \to, \bo, \le and \ri each turn one
                        // side off, so "\x\to\bo(y)" keeps only the left and right sides. Only the
                        // first argument is converted.
                        case 9: {
                           OperatorOptions operator = new OperatorOptions();
                           operator.setBottom(true);
                           operator.setLeft(true);
                           operator.setRight(true);
                           operator.setTop(true);
                           for (String name : names) {
                              switch (KEYWORDS.indexOf(name))
                              {
                                 case 29:
                                    operator.setBottom(false);
                                    break;

                                 case 31:
                                    operator.setRight(false);
                                    break;

                                 case 30:
                                    operator.setLeft(false);
                                    break;

                                 case 28:
                                    operator.setTop(false);
                                    break;
                              }
                           }

                           groupNode = new GroupNode(
                              getStart().getContext(), operator, this.format);

                           GroupNode body = new GroupNode(
                              getStart().getContext(),
                              new SpacingOptions(8),
                              this.format);

                           appendAll(body, convertTokens(args.get(0)));
                           groupNode.insertChild(body, groupNode.anchor, true);
                        }
                        break;

                        default:
                           // An unrecognised command throws here, and parse turns the exception
                           // into the "Error!" node.
                           throw new IllegalArgumentException("Unexpected token.");
                     }

                     list.add(groupNode);
                  }
                  else {
                     // Parentheses with no command before them are output as literal characters:
                     // the opening token, each token of the first argument, then the closing
                     // token, each keeping its own format. So "(a)" appears as typed, and its
                     // contents are not converted.
                     Token openParen = openParens.get(0);
                     TokenList arg = args.get(0);

                     addChar(openParen, list);
                     for (int argIndex = 0; argIndex < arg.value.length; argIndex++) {
                        addChar(arg.get(argIndex), list);
                     }

                     addChar(token, list);
                  }
                  // Names and arguments are cleared so the next command starts empty.
                  names.clear();
                  args.clear();
               }
               // After a nested group closes, its ')' is buffered, so the argument text keeps a
               // balanced pair.
               openParens.remove(openParens.size() - 1);
               if (openParens.size() > 0) {
                  CollectionUtils.push(argBuilder.stack, token);
               }
            }
         }
         else {
            // The separator is ';' (59) when the locale's decimal separator is ',', and ',' (44)
            // otherwise, so decimal numbers inside arguments are not split.
            int separator = Numbers.decimalSeparator() == ',' ? 59 : 44;
            if (token.value == separator) {
               // At depth 1 the separator ends an argument. At deeper levels it is kept in the
               // buffer for the recursive call to split.
               if (openParens.size() == 1) {
                  args.add(argBuilder.build().copy());
                  argBuilder.clear();
               }
               else {
                  CollectionUtils.push(argBuilder.stack, token);
               }
            }
            else if (openParens.size() > 0) {
               CollectionUtils.push(argBuilder.stack, token);
            }
            else if (nameBuilder.length() != 0) {
               nameBuilder.append(token.value);
            }
            else {
               addChar(token, list);
            }
         }
      }

      return list;
   }

   /**
    * Creates a one-character TextNode that carries the token's own format, so literal text keeps
    * the formatting of its source.
    */
   public final void addChar(Token token, Collection<Node> group) {
      TextNode textNode = new TextNode(getStart().getContext(), Character.toString(token.value));
      textNode.format = token.format;
      group.add(textNode);
   }

   /**
    * Flattens the nodes of a ParseResult into a TokenList of characters with their formats,
    * expanding some commands along the way.
    */
   public static final class LatexTokenReader implements Resource
   {
      /**
       * Receives every visited node. Its mode decides whether commands are expanded, and inGroup
       * decides whether text is read.
       */
      public ParseState state;
      public NodeIterator iterator;

      public LatexTokenReader(ParseResult itemGen) {
         this.iterator = new NodeIterator(itemGen);
         this.state = new ParseState(0x10, null);
      }

      public final TokenList parseTokens() {
         TokenBuilder sb = new TokenBuilder(2, null);

         // Each node is pushed into state before it is examined, so the mode and inGroup checks
         // reflect that node.
         while (this.iterator.advance(true, false)) {
            this.state.push(this.iterator.current());

            Class<TextNode> textClazz;
            TextNode t;

            switch (this.iterator.current().kindCode()) {
               case 22:
                  CommandItem cmd = (CommandItem) this.iterator.current();

                  // Commands are expanded only while the state's mode is 1; otherwise they
                  // contribute nothing.
                  if (this.state.mode != 1) {
                     break;
                  }

                  switch (cmd.code)
                  {
                     // Code 49 reads the command's own first argument with readGroup and splices
                     // in those tokens.
                     case 49: {
                        sb.appendTokens(LatexTokenReader.readGroup(cmd.argument()));
                        break;
                     }

                     case 50:
                     case 51:
                     case 52:
                     case 53:
                     case 54:
                     // For codes 50 to 54 and 57, the argument is parsed, and the text of each
                     // TextNode in the result is appended with its format. A null result adds
                     // nothing.
                     case 57: {
                        ParseResult result = cmd.argument().parse();
                        if (result == null) {
                           break;
                        }
                        NodeIterator it = new NodeIterator(result);
                        while (it.hasNext()) {
                           textClazz = TextNode.class;
                           Node node = (Node) it.next();
                           t = textClazz.isInstance(node) ? (TextNode) node : null;
                           if (t != null) {
                              sb.appendText(t.text, t.format);
                           }
                        }
                        break;
                     }
                  }
                  break;

               case 21:
                  // Text is taken one character per step, at the cursor index. Nothing is taken
                  // inside a group or when the cursor is at the node's end.
                  if (!this.state.inGroup() && !this.iterator.cursor.isEnd()) {
                     t = (TextNode) this.iterator.current();
                     sb.appendChar(t.text.charAt(this.iterator.cursor.index), t.format);
                  }
                  break;
            }
         }

         return sb.build();
      }

      /**
       * Reads the tokens of cmd's first argument. A missing argument gives TokenList.EMPTY instead
       * of a new reader.
       */
      public static TokenList readGroup(Command cmd) {
         Argument arg = cmd.getArgs().get(0);

         if (arg == null) {
            return TokenList.EMPTY;
         }

         LatexTokenReader reader = new LatexTokenReader(arg.value);
         return reader.parseTokens();
      }

      @Override
      public final void dispose() {
      }
   }
}
