/*
 * Splits a free-form list of mail addresses into ParsedAddress values that hold a display name and
 * an address. parse scans the text once and skips double-quoted runs. It cuts at a comma or
 * semicolon only after an '@' and a domain-like dot, so commas inside names do not split.
 * parseAddress then tries several regex layouts on each piece in a fixed order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressListParser {
	private static final Pattern namePattern = Pattern.compile("^\\s*(.*)<(.+)>\\s*$");
	private static final Pattern nameAngleParenPattern = Pattern.compile("^\\s*(.+)<(.+)>\\s*\\(.*\\)\\s*$");
	private static final Pattern angleParenPattern = Pattern.compile("^\\s*<([^>]+)>\\s*\\((.*)\\)\\s*$");
	private static final Pattern parenPattern = Pattern.compile("^\\s*(.*)\\((.*)\\)\\s*$");
	private static final Pattern angleSuffixPattern = Pattern.compile("<(.+)>.*");
	private static final Pattern emailPattern = Pattern.compile("[^ <]+@[^ >]+");


	/**
	 * Основной алгоритм парсинга состоит в том, чтоб разбить всю строку на токены,
	 * соответствующие разным адресам, в себе содержжащие как адрес, так и имя адреса.
	 * Каждый токен парсим на несколько составляющих
	 *
	 */
	public static ParsedAddress[] parse(CharSequence list){
		List<ParsedAddress> parsedAddresses = new ArrayList<ParsedAddress>();
		List<String> tokens = new ArrayList<String>();
		int beginPosition = 0;
		int atIndex = 0;
		boolean hasDomain = false, isQuote = false, hasAt = false;
		for (int i = 0; i<list.length(); i++) {
			char ch = list.charAt(i);
			if(isQuote){
				// A quote preceded by a backslash does not close the quoted run, and nothing
				// inside that run can split the text or mark a domain.
				if(ch=='"' && list.charAt(i-1) != '\\') isQuote = false;
				continue;
			}
			if(ch == '"') isQuote = true;
			if(isQuote){
				continue;
			}
			if(ch == '@'){
				hasAt = true;
				atIndex = i;
			}
			if(ch == '.' && hasAt == true){
				if(i - atIndex <= 1)
					continue;
				if(list.length() < beginPosition || list.length() < i)
					continue;
				String possibleKeyword = String.valueOf(list).substring(beginPosition, i).trim();
				boolean hasSpaces = possibleKeyword.indexOf(' ')>=0 || possibleKeyword.indexOf('\t')>=0;
				boolean hasBracket= possibleKeyword.indexOf('<')>=0;
				// The text since the last cut counts as holding a domain if it contains '<' or has
				// no blanks: at the dot, 'Ann <a@b' and 'a@b' qualify, but 'John Smith j@x' does
				// not.
				if(hasBracket || !hasSpaces){
					hasDomain = true;
				}
			}
			if(ch==',' || ch == ';'){
				if(!hasDomain)
					continue;

				if(list.length() < beginPosition || list.length() < i)
					continue;
				String token = String.valueOf(list).substring(beginPosition, i);
				if(token.length()>0) {
					tokens.add(token.trim());
					beginPosition = i + 1;
					hasDomain = false;
					hasAt = false;
				}
			}
		}
		// The tail becomes a token only if it is longer than one character after trimming, so
		// empty input or a trailing separator adds nothing.
		if(list.length()>=beginPosition) {
			String string = String.valueOf(list).substring(beginPosition).trim();
			if(string.length()>1) tokens.add(string);
		}

		for (String token : tokens) {
			parsedAddresses.add(parseAddress(token));
		}


		return parsedAddresses.toArray(new ParsedAddress[parsedAddresses.size()]);
	}

	/**
	 * Parses an address list; null gives no addresses.
	 */
	public static ParsedAddress[] parseToken(String list) {
		return list == null ? new ParsedAddress[0] : parse(list);
	}

	/**
	 * Tries these layouts in order: 'name <address>', the same with a trailing '(comment)',
	 * '<address> (name)', 'address (name)', a leading '<address>' with any tail, then the first
	 * run around '@'; if all fail, the whole token is the address.
	 */
	private static ParsedAddress parseAddress(String token) {
		List<String> tokens = new ArrayList<String>();
		Matcher nameMatcher = namePattern.matcher(token);
		MatchResult nameResult = null;

		Matcher nameAngleParenMatcher = nameAngleParenPattern.matcher(token);
		MatchResult nameAngleParenResult = null;

		if(nameMatcher.matches()) nameResult = nameMatcher.toMatchResult();
		if(nameAngleParenMatcher.matches()) nameAngleParenResult = nameAngleParenMatcher.toMatchResult();
		MatchResult finalResult = nameAngleParenResult;
		// groupCount is the pattern's fixed count of two, not the number of groups that matched,
		// so namePattern wins whenever it matched.
		if(nameResult != null && nameResult.groupCount() >= 2)
			finalResult = nameResult;


		if(finalResult != null && finalResult.groupCount() > 0){
			for(int i = 0; i <=finalResult.groupCount(); i++){
				tokens.add(token.substring(finalResult.start(i), finalResult.end(i)));
			}
		} else {
			Matcher angleParenMatcher = angleParenPattern.matcher(token);
			Matcher parenMatcher = parenPattern.matcher(token);
			MatchResult angleParenResult = null;
			MatchResult parenResult = null;
			if(angleParenMatcher.matches()) angleParenResult  = angleParenMatcher.toMatchResult();
			if(parenMatcher.matches()) parenResult = parenMatcher.toMatchResult();

			if(angleParenResult != null && angleParenResult.groupCount() >= 2){
				finalResult = angleParenResult;
			} else {
				finalResult = parenResult;
			}
			if(finalResult == null || finalResult.groupCount() < 2) {
				finalResult = parenResult;
			}
			if(finalResult != null && finalResult.groupCount() >= 2){
				tokens.add(token.substring(finalResult.start(0), finalResult.end(0)));
				tokens.add(token.substring(finalResult.start(2), finalResult.end(2)));
				tokens.add(token.substring(finalResult.start(1), finalResult.end(1)));
			}
		}

		if(tokens.size() > 2){
			String email = tokens.get(1).trim();
			// The name is the trimmed second token with quotes of either kind stripped from both
			// ends, so "Doe, John" in double quotes becomes Doe, John.
			String name = email;
			while(name.indexOf('"')==0 || name.indexOf('\'')==0) name =  name.substring(1);
			while(name.length() >0 && (name.lastIndexOf('"')==name.length() -1 || name.lastIndexOf('\'')==name.length() -1 )) name = name.substring(0, name.length() - 1);

			email = tokens.get(2).trim();
			return new ParsedAddress(name.trim(), email,"");
		} else {
			Matcher angleSuffixMatcher = angleSuffixPattern.matcher(token);
			if(angleSuffixMatcher.matches() && angleSuffixMatcher.groupCount() >= 1){
				String email = token.substring(angleSuffixMatcher.start(1), angleSuffixMatcher.end(1));
				return new ParsedAddress("", email, "");
			} else {
				Matcher emailMatcher = emailPattern.matcher(token);
				if(emailMatcher.find() && emailMatcher.groupCount()>=0){
					String email = token.substring(emailMatcher.start(0), emailMatcher.end(0));
					return new ParsedAddress("", email, "");
				} else {
					return new ParsedAddress("",token,"");
				}
			}
		}
	}
}
