package com.sg.calnovan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则工具
 */
public class SGRegUtil {

  /**
   * 正则表达式模式匹配，区分大小写
   * @param pattern 正则表达式
   * @param input 输入字符串
   * @return 匹配对象，如果没有匹配到则返回null
   */
  public static Matcher regMatch(String pattern,String input) {
    return regMatch(pattern,input,false);
  }

  /**
   * 正则表达式模式匹配
   * @param pattern 正则表达式
   * @param input 输入字符串
   * @param caseInsensitive 是否忽略大小写
   * @return 匹配对象，如果没有匹配到则返回null
   */
  public static Matcher regMatch(String pattern,String input,boolean caseInsensitive) {
    int flags = 0;
    if (caseInsensitive) {
      flags |= Pattern.CASE_INSENSITIVE;
    }
    // The pattern is compiled on every call. find() matches anywhere in input, not the whole
    // string, and the returned matcher already sits on the first match, so group() can be read
    // directly.
    Matcher matcher = Pattern.compile(pattern,flags).matcher(input);
    if (matcher.find()) {
      return matcher;
    }
    return null;
  }
}
