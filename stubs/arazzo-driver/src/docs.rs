// Stand-in for the Arazzo WASI driver, written for this project (see stubs/arazzo-driver/README.md).
// The stateless document jobs: parse, validate, bundle, load_bundled, generate_from_card, preshake.

use crate::json::{self, s, Value};
use crate::yaml;

pub fn diag(code: &str, message: &str, severity: &str, path: &str) -> Value {
    Value::obj().with("code", s(code)).with("message", s(message)).with("severity", s(severity)).with("path", s(path))
}

/// Parses a document given as JSON or YAML text.
pub fn parse_text(text: &str) -> Result<Value, String> {
    let t = text.trim_start();
    if t.starts_with('{') || t.starts_with('[') {
        json::parse(text)
    } else {
        yaml::parse(text)
    }
}

/// `{"result", "diagnostics"}` envelope.
pub fn envelope(result: Value, diagnostics: Vec<Value>) -> Value {
    Value::obj().with("result", result).with("diagnostics", Value::Arr(diagnostics))
}

pub fn parse(text: &str) -> Value {
    let result = parse_text(text).and_then(|doc| {
        if doc.is_obj() {
            Ok(doc)
        } else {
            Err("line 1: the document root is not a mapping".to_string())
        }
    });
    match result {
        Ok(doc) => envelope(doc, vec![]),
        Err(e) => envelope(Value::Null, vec![diag("PARSE_ERROR", &e, "error", "")]),
    }
}

fn missing(out: &mut Vec<Value>, path: &str) {
    out.push(diag("MISSING_FIELD", &format!("{} is required", path), "error", path));
}

fn non_empty_str(v: &Value) -> bool {
    matches!(v, Value::Str(t) if !t.is_empty()) || matches!(v, Value::Int(_) | Value::Float(_))
}

/// The validation rules, each diagnostic with its JSON-pointer path.
pub fn validate(doc: &Value) -> Vec<Value> {
    let mut out = Vec::new();
    match doc.at("arazzo") {
        Value::Str(v) => {
            if !v.starts_with("1.") {
                out.push(diag("UNSUPPORTED_VERSION", &format!("arazzo version '{}' is not 1.x", v), "warning", "/arazzo"));
            }
        }
        _ => missing(&mut out, "/arazzo"),
    }
    if !doc.at("info").is_obj() {
        missing(&mut out, "/info");
    } else {
        for field in ["title", "version"] {
            if !non_empty_str(doc.at("info").at(field)) {
                missing(&mut out, &format!("/info/{}", field));
            }
        }
    }
    let sources = doc.at("sourceDescriptions").as_arr();
    if sources.is_empty() {
        missing(&mut out, "/sourceDescriptions");
    }
    let mut names: Vec<&str> = Vec::new();
    for (i, src) in sources.iter().enumerate() {
        for field in ["name", "url"] {
            if !non_empty_str(src.at(field)) {
                missing(&mut out, &format!("/sourceDescriptions/{}/{}", i, field));
            }
        }
        if let Some(name) = src.at("name").as_str() {
            if names.contains(&name) {
                out.push(diag("DUPLICATE_NAME", &format!("source name '{}' is used twice", name), "error", &format!("/sourceDescriptions/{}/name", i)));
            }
            names.push(name);
        }
    }
    let workflows = doc.at("workflows").as_arr();
    if workflows.is_empty() {
        missing(&mut out, "/workflows");
    }
    let ids: Vec<&str> = workflows.iter().filter_map(|w| w.at("workflowId").as_str()).collect();
    for (i, wf) in workflows.iter().enumerate() {
        let base = format!("/workflows/{}", i);
        match wf.at("workflowId").as_str() {
            None => missing(&mut out, &format!("{}/workflowId", base)),
            Some(id) => {
                if workflows[..i].iter().any(|p| p.at("workflowId").as_str() == Some(id)) {
                    out.push(diag("DUPLICATE_ID", &format!("workflowId '{}' is used twice", id), "error", &format!("{}/workflowId", base)));
                }
            }
        }
        let steps = wf.at("steps").as_arr();
        if steps.is_empty() {
            missing(&mut out, &format!("{}/steps", base));
        }
        let step_ids: Vec<&str> = steps.iter().filter_map(|st| st.at("stepId").as_str()).collect();
        for (j, st) in steps.iter().enumerate() {
            let sbase = format!("{}/steps/{}", base, j);
            match st.at("stepId").as_str() {
                None => missing(&mut out, &format!("{}/stepId", sbase)),
                Some(id) => {
                    if steps[..j].iter().any(|p| p.at("stepId").as_str() == Some(id)) {
                        out.push(diag("DUPLICATE_ID", &format!("stepId '{}' is used twice in workflow", id), "error", &format!("{}/stepId", sbase)));
                    }
                }
            }
            let targets = ["operationId", "operationPath", "workflowId"].iter().filter(|t| st.get(t).is_some()).count();
            if targets != 1 {
                out.push(diag("STEP_TARGET", "a step needs exactly one of operationId, operationPath and workflowId", "error", &sbase));
            }
            if let Some(target) = st.at("workflowId").as_str() {
                if !target.starts_with('$') && !ids.contains(&target) {
                    out.push(diag("UNKNOWN_WORKFLOW", &format!("workflow '{}' is not in this document", target), "error", &format!("{}/workflowId", sbase)));
                }
            }
            for list in ["onSuccess", "onFailure"] {
                for (k, action) in st.at(list).as_arr().iter().enumerate() {
                    if let Some(target) = action.at("stepId").as_str() {
                        if action.at("type").as_str() == Some("goto") && !step_ids.contains(&target) {
                            out.push(diag("UNKNOWN_STEP", &format!("step '{}' is not in this workflow", target), "error", &format!("{}/{}/{}/stepId", sbase, list, k)));
                        }
                    }
                }
            }
        }
    }
    out
}

/// Bundles the document's sources into `x-bundled-sources`.
pub fn bundle(input: &Value) -> Value {
    let doc = input.at("document").clone();
    let texts = input.at("sources");
    let mut bundled = Value::obj();
    let mut diags = Vec::new();
    let mut queue: Vec<(Value, String)> = vec![(doc.clone(), String::new())];
    while let Some((current, owner)) = queue.pop() {
        for (i, src) in current.at("sourceDescriptions").as_arr().iter().enumerate() {
            let name = src.at("name").str_or("");
            let path = if owner.is_empty() { format!("/sourceDescriptions/{}", i) } else { format!("/x-bundled-sources/{}/sourceDescriptions/{}", owner, i) };
            let text = texts.get(name).or_else(|| texts.get(src.at("url").str_or(""))).and_then(|t| t.as_str());
            let text = match text {
                Some(t) => t,
                None => {
                    diags.push(diag("SOURCE_NOT_BUNDLED", &format!("no text was given for source '{}'", name), "warning", &path).with("source", s(name)));
                    continue;
                }
            };
            let parsed = match parse_text(text) {
                Ok(p) => p,
                Err(e) => {
                    diags.push(diag("SOURCE_PARSE_ERROR", &format!("source '{}': {}", name, e), "error", &path).with("source", s(name)));
                    continue;
                }
            };
            match bundled.get(name) {
                Some(existing) if *existing != parsed => {
                    diags.push(diag("DUPLICATE_NAME", &format!("two different documents are named '{}'", name), "error", &path).with("source", s(name)));
                }
                Some(_) => {}
                None => {
                    if src.at("type").as_str() == Some("arazzo") {
                        queue.push((parsed.clone(), name.to_string()));
                    }
                    bundled.set(name, parsed);
                }
            }
        }
    }
    envelope(doc.with("x-bundled-sources", bundled), diags)
}

/// Checks that every source of a bundled document has its entry.
pub fn load_bundled(doc: &Value) -> Value {
    let bundled = doc.at("x-bundled-sources");
    let mut diags = Vec::new();
    let mut docs: Vec<(&Value, String)> = vec![(doc, String::new())];
    for (name, src) in bundled.entries() {
        if src.at("arazzo").as_str().is_some() {
            docs.push((src, format!("/x-bundled-sources/{}", name.replace('~', "~0").replace('/', "~1"))));
        }
    }
    for (d, prefix) in docs {
        for (i, src) in d.at("sourceDescriptions").as_arr().iter().enumerate() {
            let name = src.at("name").str_or("");
            if bundled.get(name).is_none() {
                diags.push(diag("SOURCE_NOT_BUNDLED", &format!("source '{}' is not in x-bundled-sources", name), "error", &format!("{}/sourceDescriptions/{}", prefix, i)).with("source", s(name)));
            }
        }
    }
    envelope(doc.clone(), diags)
}

/// An Arazzo document with one workflow per skill of an A2A agent card.
pub fn generate_from_card(input: &Value) -> Value {
    let card = input.at("card");
    let mut diags = Vec::new();
    if card.at("name").as_str().is_none() {
        diags.push(diag("MISSING_FIELD", "the card has no name", "error", "/name"));
    }
    let skills = card.at("skills").as_arr();
    if skills.is_empty() {
        diags.push(diag("NO_SKILLS", "the card lists no skills", "warning", "/skills"));
    }
    let mut info = Value::obj().with("title", card.at("name").clone()).with("version", card.get("version").cloned().unwrap_or_else(|| s("1.0.0")));
    if let Some(d) = card.get("description") {
        info.set("description", d.clone());
    }
    let workflows = skills.iter().map(|skill| {
        let body = json::parse(r#"{"jsonrpc":"2.0","id":"1","method":"message/send","params":{"message":{"role":"user","parts":[{"kind":"text","text":"$inputs.text"}]}}}"#).unwrap();
        let step = Value::obj()
            .with("stepId", s("send-message"))
            .with("operationId", s("$sourceDescriptions.agent.message/send"))
            .with("requestBody", Value::obj().with("contentType", s("application/json")).with("payload", body))
            .with("successCriteria", Value::Arr(vec![Value::obj().with("condition", s("$statusCode == 200"))]))
            .with("outputs", Value::obj().with("result", s("$response.body#/result")));
        let mut wf = Value::obj().with("workflowId", skill.at("id").clone()).with("summary", skill.at("name").clone());
        if let Some(d) = skill.get("description") {
            wf.set("description", d.clone());
        }
        wf.with("inputs", json::parse(r#"{"type":"object","properties":{"text":{"type":"string"}},"required":["text"]}"#).unwrap())
            .with("steps", Value::Arr(vec![step]))
            .with("outputs", Value::obj().with("result", s("$steps.send-message.outputs.result")))
    });
    let doc = Value::obj()
        .with("arazzo", s("1.0.1"))
        .with("info", info)
        .with("sourceDescriptions", Value::Arr(vec![Value::obj().with("name", s("agent")).with("url", input.at("card_url").clone()).with("type", s("a2a"))]))
        .with("workflows", Value::Arr(workflows.collect()));
    envelope(doc, diags)
}

pub const METHODS: [&str; 8] = ["get", "put", "post", "delete", "patch", "head", "options", "trace"];

/// The operations each source offers.
pub fn preshake(input: &Value) -> Value {
    let mut result = Value::obj();
    let mut diags = Vec::new();
    for (name, text) in input.entries() {
        let doc = match parse_text(text.str_or("")) {
            Ok(d) => d,
            Err(e) => {
                diags.push(diag("SOURCE_PARSE_ERROR", &format!("source '{}': {}", name, e), "error", "").with("source", s(name)));
                continue;
            }
        };
        let mut ops = Vec::new();
        let kind = if doc.get("openapi").is_some() || doc.get("swagger").is_some() {
            for (path, item) in doc.at("paths").entries() {
                for (method, op) in item.entries() {
                    if METHODS.contains(&method.as_str()) {
                        ops.push(Value::obj().with("operationId", op.at("operationId").clone()).with("method", s(method)).with("path", s(path)));
                    }
                }
            }
            "openapi"
        } else if doc.get("asyncapi").is_some() {
            for (id, op) in doc.at("operations").entries() {
                let channel = channel_address(&doc, op);
                ops.push(Value::obj().with("operationId", s(id)).with("action", op.at("action").clone()).with("channel", channel));
            }
            "asyncapi"
        } else {
            "unknown"
        };
        result.set(name, Value::obj().with("type", s(kind)).with("operations", Value::Arr(ops)));
    }
    envelope(result, diags)
}

/// The address of an AsyncAPI 3 operation's channel (`channel.$ref` to `#/channels/<c>`).
pub fn channel_address(doc: &Value, op: &Value) -> Value {
    let reference = op.at("channel").at("$ref").str_or("");
    let channel = reference.strip_prefix('#').and_then(|p| doc.pointer(p)).unwrap_or(&Value::Null);
    channel.get("address").cloned().unwrap_or(Value::Null)
}
