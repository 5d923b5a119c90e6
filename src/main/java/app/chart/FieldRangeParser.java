/*
 * Decides whether this field range, followed by a given field character, forms a valid field by
 * checking the text between them. The first word of that text must have balanced parentheses or
 * clean angle brackets, and any rest must be one quoted or parenthesized argument. Then
 * findOpenField locates the adjacent open field character, which, if still incomplete, resolves
 * its end while the result is attached.
 */
package app.chart;

public final class FieldRangeParser extends FieldRange
{
	public final FieldChar findOpenField()
	{
		// Accepts the previous node only as a type 7 field character ending right before this
		// range, e.g. ending at 9 when this range starts at 10; a gap or another type gives null.
		// The cast needs a FieldChar whenever previousNode is set.
		RangeNode previous = previousNode;
		if (previous == null)
		{
			return null;
		}
		else
		{
			FieldChar fieldCharRange = (FieldChar) previous;
			if (fieldCharRange.getType() != 7)
			{
				return null;
			}
			if (fieldCharRange.endIndex + 1 == startIndex)
			{
				return fieldCharRange;
			}
			else
			{
				return null;
			}
		}
	}

	@Override
	public final boolean matchesFieldRange(FieldChar result)
	{
		// Only a result of type 9 that follows an incomplete range can match.
		if (result.getType() != 9)
		{
			return false;
		}
		if (isComplete())
		{
			return false;
		}
		else
		{
			String fieldText = text;
			// The scanned text runs from just after this range to just before the result.
			int index = endIndex + 1;
			int end = result.startIndex - 1;
			int wordStart = FieldText.skipSpaces(fieldText, index, end);
			int wordEnd;
			boolean validQuote;
			if (wordStart != -1)
			{
				wordEnd = FieldText.findWordEnd(fieldText, wordStart, end);
				if (wordEnd == -1)
				{
					wordEnd = end;
				}

				boolean bracketed = FieldSyntax.isAngleBracketed(fieldText, wordStart, wordEnd);
				if (!bracketed)
				{
					char word_start_char = fieldText.charAt(wordStart);
					// An unbracketed word starting with '<' is rejected outright.
					if (word_start_char != '<')
					{
						// Parentheses must stay balanced; a character after a backslash is skipped.
						int openCount = 0;
						int closeCount = 0;
						char previous = '\0';
						int position = wordStart;
						while (true)
						{
							if (position <= wordEnd)
							{
								char current = fieldText.charAt(position);
								if (previous == '\\')
								{
									position++;
									previous = current;
									continue;
								}
								if (current == '(')
								{
									openCount++;
								}
								else if (current == ')')
								{
									closeCount++;
								}
								// The word fails as soon as closes outnumber opens, so "f)(" fails
								// though it balances at the end; "f(a)" passes and "f(a" fails at
								// the end.
								if (openCount >= closeCount)
								{
									position++;
									previous = current;
									continue;
								}
							}
							else if (openCount == closeCount)
							{
								validQuote = true;
								break;
							}
							validQuote = false;
							break;
						}
					}
					else
					{
						validQuote = false;
					}
				}
				else
				{
					// A bracketed word is valid only if no unescaped '<' or '>' sits between its
					// brackets.
					boolean partialQuote = FieldText.containsUnescaped(fieldText, wordStart + 1, wordEnd - 1, '<', '>');
					validQuote = !partialQuote;
				}
				if (validQuote)
				{
					// From here wordEnd holds the start of the text after the first word; if none
					// is left the match stands.
					wordStart = wordEnd + 1;
					wordEnd = FieldText.skipSpaces(fieldText, wordStart, end);
					if (wordEnd != -1)
					{
						// Trim trailing whitespace before checking the closing quote.
						while (true)
						{
							if (end >= 0)
							{
								char space = fieldText.charAt(end);
								boolean space_character = FieldText.isWhitespace(space);
								if (space_character)
								{
									end += -1;
									continue;
								}
							}
							break;
						}
						// clip is the length of the trimmed rest, 5 for "abc" with its quotes; a
						// single character is rejected.
						int clip = end - wordEnd;
						clip++;
						if (clip > 0)
						{
							if (clip < 2)
							{
								validQuote = false;
							}
							else
							{
								char word_start = fieldText.charAt(wordEnd);
								boolean start_quote;
								if (word_start != '"' && word_start != '\'' && word_start != '(')
								{
									start_quote = false;
								}
								else
								{
									start_quote = true;
								}

								if (start_quote)
								{
									char last = fieldText.charAt(end - 1);
									boolean end_backslash = last != '\\';
									if (end_backslash)
									{
										char word_end = fieldText.charAt(end);
										boolean end_quote;
										if (word_end != '"' && word_end != '\'' && word_end != ')')
										{
											end_quote = false;
										}
										else
										{
											end_quote = true;
										}
										if (end_quote)
										{
											// The closer must match the opener, with '(' closed by
											// ')', so "(x)" passes but "x' fails; a backslash
											// before the closer, or the pair appearing unescaped
											// inside, also fails.
											final char close = word_start != '(' ? word_start : ')';
											if (word_end == close)
											{
												boolean end_char_check = !FieldText.containsUnescaped(fieldText, wordEnd + 1, end - 1, word_start, word_end);
												validQuote = end_char_check;
											}
											else
											{
												validQuote = false;
											}
										}
										else
										{
											validQuote = false;
										}
									}
									else
									{
										validQuote = false;
									}
								}
								else
								{
									validQuote = false;
								}
							}
						}
						else
						{
							validQuote = true;
						}
					}
					else
					{
						validQuote = true;
					}
				}
			}
			else
			{
				validQuote = true;
			}
			if (!validQuote)
				return false;
			else
			{
				FieldChar field = findOpenField();
				if (field == null)
					return false;
				else if (field.isComplete())
					return true;
				else
				{
					// The result stays attached only while the open field resolves its end.
					attach(result);
					FieldChar next_field = field.resolveEnd();
					detach();
					return next_field != null;
				}
			}
		}
	}

	@Override
	public final int getType()
	{
		return 8;
	}

	@Override
	public final boolean isContainer()
	{
		return false;
	}

	public FieldRangeParser(FieldParser parser, int offset)
	{
		super(parser, offset, 0);
	}
}
