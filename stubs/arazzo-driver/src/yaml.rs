// Stand-in for the Arazzo WASI driver, written for this project (see stubs/arazzo-driver/README.md).
// A YAML subset parser: block mappings and sequences, plain and quoted scalars, block scalars,
// flow collections and comments, enough for Arazzo, OpenAPI and AsyncAPI files.

use crate::json::{number, Value};

struct Line {
    no: usize,
    indent: usize,
    text: String,
    raw: String,
}

/// Parses YAML text into a value. Errors name the line they were found on.
pub fn parse(text: &str) -> Result<Value, String> {
    let mut lines = Vec::new();
    for (i, raw) in text.lines().enumerate() {
        if raw.trim_start().starts_with('\t') || raw.starts_with('\t') {
            return Err(format!("line {}: tabs are not allowed for indentation", i + 1));
        }
        let indent = raw.len() - raw.trim_start_matches(' ').len();
        let text = strip_comment(&raw[indent..]).trim_end().to_string();
        lines.push(Line { no: i + 1, indent, text, raw: raw.to_string() });
    }
    let mut p = Yaml { lines, pos: 0 };
    p.skip_blank();
    while p.pos < p.lines.len() && (p.lines[p.pos].text == "---" || p.lines[p.pos].text.starts_with('%')) {
        p.pos += 1;
        p.skip_blank();
    }
    if p.pos >= p.lines.len() {
        return Err("line 1: the document is empty".to_string());
    }
    let v = p.block(0)?;
    p.skip_blank();
    if p.pos < p.lines.len() && p.lines[p.pos].text != "..." {
        return Err(format!("line {}: unexpected content '{}'", p.lines[p.pos].no, p.lines[p.pos].text));
    }
    Ok(v)
}

/// Removes a trailing `# comment` that stands outside quotes.
fn strip_comment(text: &str) -> &str {
    let mut quote: Option<char> = None;
    let mut prev = ' ';
    for (i, c) in text.char_indices() {
        match quote {
            Some(q) if c == q => quote = None,
            Some(_) => {}
            None if (c == '"' || c == '\'') && " :[{,-".contains(prev) => quote = Some(c),
            None if c == '#' && (prev == ' ' || i == 0) => return &text[..i],
            None => {}
        }
        prev = c;
    }
    text
}

fn is_item(text: &str) -> bool {
    text == "-" || text.starts_with("- ")
}

/// Splits `key: rest` when the line is a mapping entry.
fn split_key(text: &str) -> Option<(String, String)> {
    if text.starts_with('"') || text.starts_with('\'') {
        let (key, used) = quoted(text).ok()?;
        let after = text[used..].trim_start();
        let rest = after.strip_prefix(':')?;
        if !rest.is_empty() && !rest.starts_with(' ') {
            return None;
        }
        return Some((key, rest.trim().to_string()));
    }
    if text.starts_with('[') || text.starts_with('{') {
        return None;
    }
    let bytes = text.as_bytes();
    for i in 0..bytes.len() {
        if bytes[i] == b':' && (i + 1 == bytes.len() || bytes[i + 1] == b' ') {
            return Some((text[..i].trim().to_string(), text[i + 1..].trim().to_string()));
        }
    }
    None
}

/// Reads a quoted scalar at the start of `text`: its value and the bytes it used.
fn quoted(text: &str) -> Result<(String, usize), String> {
    let q = text.chars().next().unwrap_or('"');
    let mut out = String::new();
    let mut chars = text.char_indices().skip(1).peekable();
    while let Some((i, c)) = chars.next() {
        if c == q {
            if q == '\'' && chars.peek().map(|p| p.1) == Some('\'') {
                chars.next();
                out.push('\'');
                continue;
            }
            return Ok((out, i + 1));
        }
        if c == '\\' && q == '"' {
            let (_, e) = chars.next().ok_or("unterminated quoted scalar")?;
            match e {
                'n' => out.push('\n'),
                't' => out.push('\t'),
                'r' => out.push('\r'),
                '0' => out.push('\0'),
                'u' | 'x' => {
                    let n = if e == 'u' { 4 } else { 2 };
                    let hex: String = (0..n).filter_map(|_| chars.next().map(|p| p.1)).collect();
                    let code = u32::from_str_radix(&hex, 16).map_err(|_| "bad escape in quoted scalar")?;
                    out.push(char::from_u32(code).unwrap_or('\u{FFFD}'));
                }
                other => out.push(other),
            }
            continue;
        }
        out.push(c);
    }
    Err("unterminated quoted scalar".to_string())
}

/// Types a plain scalar: null, booleans, numbers, else a string.
fn plain(text: &str) -> Value {
    match text {
        "" | "~" | "null" | "Null" | "NULL" => Value::Null,
        "true" | "True" | "TRUE" => Value::Bool(true),
        "false" | "False" | "FALSE" => Value::Bool(false),
        _ => number(text).unwrap_or_else(|| Value::Str(text.to_string())),
    }
}

struct Yaml {
    lines: Vec<Line>,
    pos: usize,
}

impl Yaml {
    fn skip_blank(&mut self) {
        while self.pos < self.lines.len() && self.lines[self.pos].text.is_empty() {
            self.pos += 1;
        }
    }

    fn err(&self, msg: &str) -> String {
        let no = self.lines.get(self.pos).map(|l| l.no).unwrap_or(self.lines.len());
        format!("line {}: {}", no, msg)
    }

    /// The node starting at the next non-blank line, when that line is indented at least `min`.
    fn block(&mut self, min: usize) -> Result<Value, String> {
        self.skip_blank();
        if self.pos >= self.lines.len() || self.lines[self.pos].indent < min {
            return Ok(Value::Null);
        }
        let indent = self.lines[self.pos].indent;
        let text = self.lines[self.pos].text.clone();
        if is_item(&text) {
            self.seq(indent)
        } else if text.starts_with('[') || text.starts_with('{') {
            self.flow_lines(text, indent)
        } else if split_key(&text).is_some() {
            self.map(indent)
        } else {
            self.pos += 1;
            self.scalar(&text, min.saturating_sub(1))
        }
    }

    fn seq(&mut self, indent: usize) -> Result<Value, String> {
        let mut items = Vec::new();
        loop {
            self.skip_blank();
            if self.pos >= self.lines.len() || self.lines[self.pos].indent < indent {
                break;
            }
            let line = &self.lines[self.pos];
            if line.indent > indent {
                return Err(self.err("bad indentation of a sequence entry"));
            }
            if !is_item(&line.text) {
                break;
            }
            let rest = line.text[1..].trim_start().to_string();
            if rest.is_empty() {
                self.pos += 1;
                items.push(self.block(indent + 1)?);
            } else {
                let shift = line.text.len() - rest.len();
                let l = &mut self.lines[self.pos];
                l.indent += shift;
                l.text = rest;
                let inner = l.indent;
                items.push(self.block(inner)?);
            }
        }
        Ok(Value::Arr(items))
    }

    fn map(&mut self, indent: usize) -> Result<Value, String> {
        let mut m = Value::obj();
        loop {
            self.skip_blank();
            if self.pos >= self.lines.len() || self.lines[self.pos].indent < indent {
                break;
            }
            if self.lines[self.pos].indent > indent {
                return Err(self.err("bad indentation of a mapping entry"));
            }
            let text = self.lines[self.pos].text.clone();
            if is_item(&text) {
                return Err(self.err("a sequence entry where a mapping key was expected"));
            }
            let (key, rest) = split_key(&text).ok_or_else(|| self.err(&format!("expected 'key: value', found '{}'", text)))?;
            self.pos += 1;
            let value = if rest.is_empty() {
                self.skip_blank();
                match self.lines.get(self.pos) {
                    Some(l) if l.indent > indent => self.block(indent + 1)?,
                    Some(l) if l.indent == indent && is_item(&l.text) => self.seq(indent)?,
                    _ => Value::Null,
                }
            } else if rest.starts_with('|') || rest.starts_with('>') {
                self.block_scalar(&rest, indent)
            } else if rest.starts_with('[') || rest.starts_with('{') {
                self.pos -= 1;
                self.flow_lines(rest, indent)?
            } else {
                self.scalar(&rest, indent)?
            };
            m.set(&key, value);
        }
        Ok(m)
    }

    /// A scalar whose first line was already consumed; plain scalars may go on over lines
    /// indented more than `indent`.
    fn scalar(&mut self, first: &str, indent: usize) -> Result<Value, String> {
        if first.starts_with('"') || first.starts_with('\'') {
            let mut text = first.to_string();
            loop {
                match quoted(&text) {
                    Ok((v, used)) => {
                        if !text[used..].trim().is_empty() {
                            self.pos -= 1;
                            return Err(self.err("unexpected characters after a quoted scalar"));
                        }
                        return Ok(Value::Str(v));
                    }
                    Err(e) => {
                        if self.pos >= self.lines.len() || self.lines[self.pos].raw.trim().is_empty() && self.pos + 1 >= self.lines.len() {
                            self.pos -= 1;
                            return Err(self.err(&e));
                        }
                        text.push(' ');
                        text.push_str(self.lines[self.pos].raw.trim());
                        self.pos += 1;
                    }
                }
            }
        }
        let mut text = first.to_string();
        loop {
            let start = self.pos;
            self.skip_blank();
            match self.lines.get(self.pos) {
                Some(l) if l.indent > indent && !is_item(&l.text) => {
                    if split_key(&l.text).is_some() {
                        return Err(self.err("mapping values are not allowed here"));
                    }
                    text.push(' ');
                    text.push_str(&l.text);
                    self.pos += 1;
                }
                _ => {
                    self.pos = start;
                    break;
                }
            }
        }
        Ok(plain(&text))
    }

    /// `|` and `>` block scalars with `-` and `+` chomping.
    fn block_scalar(&mut self, header: &str, indent: usize) -> Value {
        let literal = header.starts_with('|');
        let chomp = if header.contains('-') { '-' } else if header.contains('+') { '+' } else { ' ' };
        let mut body: Vec<String> = Vec::new();
        let mut block_indent = None;
        while self.pos < self.lines.len() {
            let l = &self.lines[self.pos];
            if l.raw.trim().is_empty() {
                body.push(String::new());
            } else if l.indent > indent {
                let bi = *block_indent.get_or_insert(l.indent);
                body.push(l.raw.get(bi.min(l.indent)..).unwrap_or("").to_string());
            } else {
                break;
            }
            self.pos += 1;
        }
        let mut out = String::new();
        for line in &body {
            if literal {
                out.push_str(line);
                out.push('\n');
            } else if line.is_empty() {
                out.push('\n');
            } else {
                if !out.is_empty() && !out.ends_with('\n') {
                    out.push(' ');
                }
                out.push_str(line);
            }
        }
        if !literal && !out.ends_with('\n') && !out.is_empty() {
            out.push('\n');
        }
        let trimmed = out.trim_end_matches('\n').to_string();
        Value::Str(match chomp {
            '-' => trimmed,
            '+' => out,
            _ if trimmed.is_empty() => trimmed,
            _ => trimmed + "\n",
        })
    }

    /// A flow collection starting at the current line, continued over the next lines until its
    /// brackets close.
    fn flow_lines(&mut self, first: String, indent: usize) -> Result<Value, String> {
        let start = self.pos;
        let mut text = first;
        self.pos += 1;
        loop {
            let mut f = Flow { c: text.chars().collect(), i: 0 };
            match f.value() {
                Ok(v) => {
                    f.ws();
                    if f.i < f.c.len() {
                        self.pos = start;
                        return Err(self.err("unexpected characters after a flow collection"));
                    }
                    return Ok(v);
                }
                Err(e) => {
                    let more = self.lines.get(self.pos).map(|l| l.indent > indent || l.text.is_empty()).unwrap_or(false);
                    if !e.ends_with("unclosed") || !more {
                        self.pos = start;
                        return Err(self.err(&e));
                    }
                    text.push(' ');
                    text.push_str(&self.lines[self.pos].text);
                    self.pos += 1;
                }
            }
        }
    }
}

struct Flow {
    c: Vec<char>,
    i: usize,
}

impl Flow {
    fn ws(&mut self) {
        while self.i < self.c.len() && self.c[self.i].is_whitespace() {
            self.i += 1;
        }
    }

    fn peek(&self) -> Option<char> {
        self.c.get(self.i).copied()
    }

    fn value(&mut self) -> Result<Value, String> {
        self.ws();
        match self.peek() {
            None => Err("flow collection unclosed".to_string()),
            Some('[') => {
                self.i += 1;
                let mut items = Vec::new();
                loop {
                    self.ws();
                    match self.peek() {
                        None => return Err("flow sequence unclosed".to_string()),
                        Some(']') => {
                            self.i += 1;
                            return Ok(Value::Arr(items));
                        }
                        _ => {}
                    }
                    items.push(self.value()?);
                    self.sep(']')?;
                }
            }
            Some('{') => {
                self.i += 1;
                let mut m = Value::obj();
                loop {
                    self.ws();
                    match self.peek() {
                        None => return Err("flow mapping unclosed".to_string()),
                        Some('}') => {
                            self.i += 1;
                            return Ok(m);
                        }
                        _ => {}
                    }
                    let key = self.scalar(true)?.text();
                    self.ws();
                    let value = if self.peek() == Some(':') {
                        self.i += 1;
                        self.value()?
                    } else {
                        Value::Null
                    };
                    m.set(&key, value);
                    self.sep('}')?;
                }
            }
            _ => self.scalar(false),
        }
    }

    /// After an entry: a comma, or the closing bracket left for the caller.
    fn sep(&mut self, close: char) -> Result<(), String> {
        self.ws();
        match self.peek() {
            Some(',') => {
                self.i += 1;
                Ok(())
            }
            Some(c) if c == close => Ok(()),
            None => Err("flow collection unclosed".to_string()),
            Some(c) => Err(format!("unexpected '{}' in a flow collection", c)),
        }
    }

    fn scalar(&mut self, key: bool) -> Result<Value, String> {
        self.ws();
        if let Some(q @ ('"' | '\'')) = self.peek() {
            let rest: String = self.c[self.i..].iter().collect();
            let (v, used) = quoted(&rest).map_err(|_| format!("quoted scalar in a flow collection unclosed ({})", q))?;
            self.i += rest[..used].chars().count();
            return Ok(Value::Str(v));
        }
        let start = self.i;
        while let Some(c) = self.peek() {
            let colon_ends = c == ':' && (key || matches!(self.c.get(self.i + 1), None | Some(' ') | Some(',') | Some('}') | Some(']')));
            if c == ',' || c == ']' || c == '}' || colon_ends {
                break;
            }
            self.i += 1;
        }
        let text: String = self.c[start..self.i].iter().collect();
        Ok(plain(text.trim()))
    }
}
