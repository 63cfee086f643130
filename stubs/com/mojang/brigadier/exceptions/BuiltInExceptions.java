// Stand-in for Brigadier's BuiltInExceptions: the library's error messages.
package com.mojang.brigadier.exceptions;
import com.mojang.brigadier.LiteralMessage;
public class BuiltInExceptions implements BuiltInExceptionProvider {
  private static Dynamic2CommandExceptionType two(String f) { return new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format(f, a, b))); }
  private static DynamicCommandExceptionType one(String f) { return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(f, a))); }
  private static SimpleCommandExceptionType fixed(String m) { return new SimpleCommandExceptionType(new LiteralMessage(m)); }
  private static final Dynamic2CommandExceptionType DOUBLE_LOW = two("Double must not be less than %2$s, found %1$s"), DOUBLE_HIGH = two("Double must not be more than %2$s, found %1$s"),
    FLOAT_LOW = two("Float must not be less than %2$s, found %1$s"), FLOAT_HIGH = two("Float must not be more than %2$s, found %1$s"),
    INT_LOW = two("Integer must not be less than %2$s, found %1$s"), INT_HIGH = two("Integer must not be more than %2$s, found %1$s"),
    LONG_LOW = two("Long must not be less than %2$s, found %1$s"), LONG_HIGH = two("Long must not be more than %2$s, found %1$s");
  private static final DynamicCommandExceptionType LITERAL = one("Expected literal %s"), ESCAPE = one("Invalid escape sequence '%s' in quoted string"), BOOL = one("Invalid bool, expected true or false but found '%s'"),
    INT = one("Invalid integer '%s'"), LONG = one("Invalid long '%s'"), DOUBLE = one("Invalid double '%s'"), FLOAT = one("Invalid float '%s'"), SYMBOL = one("Expected '%s'"), PARSE = one("Could not parse command: %s");
  private static final SimpleCommandExceptionType START_QUOTE = fixed("Expected quote to start a string"), END_QUOTE = fixed("Unclosed quoted string"), EXP_INT = fixed("Expected integer"),
    EXP_LONG = fixed("Expected long"), EXP_DOUBLE = fixed("Expected double"), EXP_FLOAT = fixed("Expected float"), EXP_BOOL = fixed("Expected bool"),
    UNKNOWN_COMMAND = fixed("Unknown command"), UNKNOWN_ARGUMENT = fixed("Incorrect argument for command"), SEPARATOR = fixed("Expected whitespace to end one argument, but found trailing data");
  public Dynamic2CommandExceptionType doubleTooLow() { return DOUBLE_LOW; }
  public Dynamic2CommandExceptionType doubleTooHigh() { return DOUBLE_HIGH; }
  public Dynamic2CommandExceptionType floatTooLow() { return FLOAT_LOW; }
  public Dynamic2CommandExceptionType floatTooHigh() { return FLOAT_HIGH; }
  public Dynamic2CommandExceptionType integerTooLow() { return INT_LOW; }
  public Dynamic2CommandExceptionType integerTooHigh() { return INT_HIGH; }
  public Dynamic2CommandExceptionType longTooLow() { return LONG_LOW; }
  public Dynamic2CommandExceptionType longTooHigh() { return LONG_HIGH; }
  public DynamicCommandExceptionType literalIncorrect() { return LITERAL; }
  public SimpleCommandExceptionType readerExpectedStartOfQuote() { return START_QUOTE; }
  public SimpleCommandExceptionType readerExpectedEndOfQuote() { return END_QUOTE; }
  public DynamicCommandExceptionType readerInvalidEscape() { return ESCAPE; }
  public DynamicCommandExceptionType readerInvalidBool() { return BOOL; }
  public DynamicCommandExceptionType readerInvalidInt() { return INT; }
  public SimpleCommandExceptionType readerExpectedInt() { return EXP_INT; }
  public DynamicCommandExceptionType readerInvalidLong() { return LONG; }
  public SimpleCommandExceptionType readerExpectedLong() { return EXP_LONG; }
  public DynamicCommandExceptionType readerInvalidDouble() { return DOUBLE; }
  public SimpleCommandExceptionType readerExpectedDouble() { return EXP_DOUBLE; }
  public DynamicCommandExceptionType readerInvalidFloat() { return FLOAT; }
  public SimpleCommandExceptionType readerExpectedFloat() { return EXP_FLOAT; }
  public SimpleCommandExceptionType readerExpectedBool() { return EXP_BOOL; }
  public DynamicCommandExceptionType readerExpectedSymbol() { return SYMBOL; }
  public SimpleCommandExceptionType dispatcherUnknownCommand() { return UNKNOWN_COMMAND; }
  public SimpleCommandExceptionType dispatcherUnknownArgument() { return UNKNOWN_ARGUMENT; }
  public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return SEPARATOR; }
  public DynamicCommandExceptionType dispatcherParseException() { return PARSE; }
}
