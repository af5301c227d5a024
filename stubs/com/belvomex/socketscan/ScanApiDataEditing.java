/* Part of the stand-in for the scanner SDK (com.belvomex.scanapi), which is not served: it reads a
   profile's operations with this app's own parser, whose classes are package-private, hence this package. */
package com.belvomex.socketscan;

import java.util.Locale;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies the operations of a data-editing profile, stored as the operations screen writes them
 * ("{}" then operations and fixed texts, nested), to decoded data; the results of the top-level
 * entries are joined. An index names a character of the input and that character is kept.
 */
public final class ScanApiDataEditing {
  private final String data;
  private final String trailer;
  /** Set by EscapeCharacter: in the texts that follow, it and two hex digits stand for that character. */
  private String escape = "";

  private ScanApiDataEditing(String data, String trailer) {
    this.data = data;
    this.trailer = trailer;
  }

  /**
   * The edited data; null when there are no operations or one can't be evaluated (bad format,
   * index out of range, search not found, not a number).
   */
  public static String apply(String operations, String data, String trailer) {
    Operations parsed = new Operations();
    if (!Operations.Result.isSuccessful(parsed.unflatten(operations))) {
      return null;
    }
    ScanApiDataEditing editing = new ScanApiDataEditing(data, trailer == null ? "" : trailer);
    StringBuilder edited = new StringBuilder();
    try {
      for (int i = 0; i < parsed.getOperationCount(); i++) {
        edited.append(editing.evaluate(parsed.getOperation(i)));
      }
    } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
      return null;
    }
    return edited.toString();
  }

  private String evaluate(Operation op) {
    if (op.isValue()) {
      return unescape(op.getName());
    }
    String[] p = new String[op.getParameterCount()];
    for (int i = 0; i < p.length; i++) {
      StringBuilder text = new StringBuilder();
      for (int j = 0; j < op.getParameter(i).getOperationCount(); j++) {
        text.append(evaluate(op.getParameter(i).getOperation(j)));
      }
      p[i] = text.toString();
    }
    switch (op.getName()) {
      case "DecodedData": return data;
      case "DecodedDataWithoutTrailer":
        return trailer.length() > 0 && data.endsWith(trailer) ? data.substring(0, data.length() - trailer.length()) : data;
      case "TruncateFromBeginning": return p[0].substring(number(p[1]));
      case "TruncateFromEnd": return p[0].substring(0, p[0].length() - number(p[1]));
      case "Replace": return p[0].replace(p[1], p[2]);
      case "Substitute": return replaceEach(p[0], c -> p[1].indexOf(c) >= 0, p[2]);
      case "EscapeCharacter":
        int code = Integer.parseInt(p[0], 16);
        escape = code == 0 ? "" : String.valueOf((char) code);
        return "";
      case "InsertAfterIndex": return insert(p[0], at(p[0], number(p[1])) + 1, p[2]);
      case "InsertBeforeIndex": return insert(p[0], at(p[0], number(p[1])), p[2]);
      case "FindFirstFromIndex": return found(p[0].indexOf(p[2], at(p[0], number(p[1]))), p[3]);
      case "FindLastFromIndex":
        int last = p[0].lastIndexOf(p[2]);
        return found(last >= at(p[0], number(p[1])) ? last : -1, p[3]);
      case "MakeUpperCase": return p[0].toUpperCase(Locale.ROOT);
      case "MakeLowerCase": return p[0].toLowerCase(Locale.ROOT);
      case "ReplaceNonPrintableCharacters": return replaceEach(p[0], Character::isISOControl, p[1]);
      case "TruncateAfterIndex": return p[0].substring(0, at(p[0], number(p[1]) + number(p[2])) + 1);
      case "TruncateBeforeIndex": return p[0].substring(at(p[0], number(p[1]) + number(p[2])));
      case "Substring": return p[0].substring(at(p[0], number(p[1])), at(p[0], number(p[2])) + 1);
      case "Extract":
        int from = p[0].indexOf(p[1]);
        int to = from < 0 ? -1 : p[0].indexOf(p[2], from + p[1].length());
        return p[0].substring(from + p[1].length(), found(to));
      default: throw new IllegalArgumentException(op.getName());
    }
  }

  private String unescape(String text) {
    if (escape.isEmpty()) {
      return text;
    }
    return Pattern.compile(Pattern.quote(escape) + "([0-9A-Fa-f]{2})").matcher(text).replaceAll(
        m -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
  }

  private static int number(String text) {
    return Integer.parseInt(text);
  }

  /** The index, when it names a character of text. */
  private static int at(String text, int index) {
    if (index < 0 || index >= text.length()) {
      throw new IndexOutOfBoundsException(index);
    }
    return index;
  }

  private static int found(int index) {
    if (index < 0) {
      throw new IllegalArgumentException("not found");
    }
    return index;
  }

  private static String found(int index, String offset) {
    return String.valueOf(found(index) + number(offset));
  }

  private static String insert(String text, int index, String insert) {
    return text.substring(0, index) + insert + text.substring(index);
  }

  private static String replaceEach(String text, IntPredicate replaced, String by) {
    StringBuilder out = new StringBuilder();
    for (char c : text.toCharArray()) {
      out.append(replaced.test(c) ? by : String.valueOf(c));
    }
    return out.toString();
  }
}
