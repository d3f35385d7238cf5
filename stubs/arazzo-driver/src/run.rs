// Stand-in for the Arazzo WASI driver, written for this project (see stubs/arazzo-driver/README.md).
// The run exports and a plain Arazzo interpreter. A run keeps the host's answers; each start or
// resume runs the workflow again from the beginning, answering host requests from that list
// until one is new, and that request is what the driver returns.

use crate::docs::{channel_address, parse_text, METHODS};
use crate::json::{self, s, Value};
use crate::{error, input, result};
use std::cell::RefCell;
use std::collections::HashMap;

struct Run {
    input: Value,
    answers: Vec<(String, f64)>,
    start_ms: f64,
    records: Vec<Value>,
    drained: usize,
}

thread_local! {
    static RUNS: RefCell<(i32, HashMap<i32, Run>)> = RefCell::new((0, HashMap::new()));
}

fn now_ms() -> f64 {
    std::time::SystemTime::now()
        .duration_since(std::time::UNIX_EPOCH)
        .map(|d| d.as_secs_f64() * 1000.0)
        .unwrap_or(0.0)
}

fn failure(token: i32, code: &str, message: &str) -> i32 {
    result(1, &error(code, message).with("token", Value::Int(token as i64)))
}

#[no_mangle]
pub extern "C" fn arazzo_run_start(ptr: i32, len: i32) -> i32 {
    let token = RUNS.with(|r| {
        let mut r = r.borrow_mut();
        r.0 += 1;
        r.0
    });
    let run_input = match json::parse(&input(ptr, len)) {
        Ok(v) if v.at("document").is_obj() => v,
        Ok(_) => return failure(token, "INVALID_INPUT", "the run input has no document"),
        Err(e) => return failure(token, "INVALID_INPUT", &format!("the run input is not JSON: {}", e)),
    };
    let run = Run { input: run_input, answers: Vec::new(), start_ms: now_ms(), records: Vec::new(), drained: 0 };
    RUNS.with(|r| r.borrow_mut().1.insert(token, run));
    pass(token)
}

#[no_mangle]
pub extern "C" fn arazzo_run_resume(token: i32, ptr: i32, len: i32) -> i32 {
    let answer = input(ptr, len);
    let known = RUNS.with(|r| r.borrow_mut().1.get_mut(&token).map(|run| run.answers.push((answer, now_ms()))).is_some());
    if !known {
        return failure(token, "ABI_INVALID_TOKEN", &format!("no run for token {}", token));
    }
    pass(token)
}

#[no_mangle]
pub extern "C" fn arazzo_run_resume_message(token: i32, ptr: i32, len: i32) -> i32 {
    arazzo_run_resume(token, ptr, len)
}

#[no_mangle]
pub extern "C" fn arazzo_telemetry_drain(token: i32, _flags: i32) -> i32 {
    let records = RUNS.with(|r| {
        let mut r = r.borrow_mut();
        match r.1.get_mut(&token) {
            Some(run) => {
                let fresh = run.records[run.drained.min(run.records.len())..].to_vec();
                run.drained = run.records.len();
                fresh
            }
            None => Vec::new(),
        }
    });
    result(0, &Value::obj().with("records", Value::Arr(records)))
}

#[no_mangle]
pub extern "C" fn arazzo_run_free(token: i32) {
    RUNS.with(|r| r.borrow_mut().1.remove(&token));
}

/// Replays the run with the answers so far.
fn pass(token: i32) -> i32 {
    let (input, answers, start) = RUNS.with(|r| {
        let r = r.borrow();
        let run = &r.1[&token];
        (run.input.clone(), run.answers.clone(), run.start_ms)
    });
    let level = input.at("_telemetry").at("level").as_str().map(|l| l.to_string());
    let mut ctx = Ctx {
        input,
        answers,
        next: 0,
        clock: start,
        level,
        records: Vec::new(),
        cache: HashMap::new(),
        workflows: Value::obj(),
    };
    let outcome = ctx.top();
    let records = std::mem::take(&mut ctx.records);
    RUNS.with(|r| {
        if let Some(run) = r.borrow_mut().1.get_mut(&token) {
            run.records = records;
        }
    });
    let tok = Value::Int(token as i64);
    match outcome {
        Ok(wf) if wf.at("success") == &Value::Bool(true) => result(0, &wf.with("token", tok)),
        Ok(wf) => result(1, &error("WORKFLOW_FAILED", &wf.to_json()).with("token", tok)),
        Err(Stop::Ask(status, payload)) => result(status, &payload.with("token", tok)),
        Err(Stop::Fail(code, message)) => failure(token, &code, &message),
    }
}

enum Stop {
    Ask(i32, Value),
    Fail(String, String),
}

/// Who a record or host request belongs to.
struct Frame {
    workflow_id: String,
    qualified: String,
    parent: Option<Value>,
}

/// A step's response, as runtime expressions read it.
#[derive(Default)]
struct Resp {
    status: Option<i64>,
    url: String,
    method: String,
    headers: Vec<(String, String)>,
    body: Value,
}

/// What a step runs.
enum Target {
    Http { op: Value, method: String, path: String, server: String },
    Message { action: String, channel: Value },
    Workflow { doc: Value, wf: Value },
}

struct Ctx {
    input: Value,
    answers: Vec<(String, f64)>,
    next: usize,
    clock: f64,
    level: Option<String>,
    records: Vec<Value>,
    cache: HashMap<String, Option<Value>>,
    workflows: Value,
}

fn find_workflow(doc: &Value, id: &str) -> Option<Value> {
    doc.at("workflows").as_arr().iter().find(|w| w.at("workflowId").as_str() == Some(id)).cloned()
}

fn encode(text: &str) -> String {
    let mut out = String::new();
    for b in text.bytes() {
        if b.is_ascii_alphanumeric() || b"-._~".contains(&b) {
            out.push(b as char);
        } else {
            out.push_str(&format!("%{:02X}", b));
        }
    }
    out
}

/// Splits `a || b` style text on an operator that stands outside quotes.
fn split_outside(text: &str, op: &str) -> Vec<String> {
    let mut parts = Vec::new();
    let mut quote: Option<char> = None;
    let mut cur = String::new();
    let mut i = 0;
    let chars: Vec<char> = text.chars().collect();
    while i < chars.len() {
        let c = chars[i];
        match quote {
            Some(q) if c == q => quote = None,
            Some(_) => {}
            None if c == '"' || c == '\'' => quote = Some(c),
            None if chars[i..].iter().take(op.len()).collect::<String>() == op => {
                parts.push(cur.trim().to_string());
                cur = String::new();
                i += op.len();
                continue;
            }
            None => {}
        }
        cur.push(c);
        i += 1;
    }
    parts.push(cur.trim().to_string());
    parts
}

fn compare(a: &Value, b: &Value) -> Option<std::cmp::Ordering> {
    match (a.as_f64(), b.as_f64()) {
        (Some(x), Some(y)) => x.partial_cmp(&y),
        _ => match (a, b) {
            (Value::Str(_), _) | (_, Value::Str(_)) => Some(a.text().cmp(&b.text())),
            _ if a == b => Some(std::cmp::Ordering::Equal),
            _ => None,
        },
    }
}

fn truthy(v: &Value) -> bool {
    !matches!(v, Value::Null | Value::Bool(false)) && v.as_f64() != Some(0.0) && v.as_str() != Some("")
}

impl Ctx {
    fn record(&mut self, kind: &str, scope: &str, attributes: Value, name: Option<&str>) {
        if self.level.is_none() {
            return;
        }
        let mut rec = Value::obj().with("seq", Value::Int(self.records.len() as i64 + 1)).with("kind", s(kind)).with("scope", s(scope));
        if let Some(n) = name {
            rec.set("name", s(n));
        }
        self.records.push(rec.with("attributes", attributes));
    }

    fn verbose(&self) -> bool {
        self.level.as_deref() == Some("verbose")
    }

    fn identity(frame: &Frame, step_type: &str, execution: usize) -> Value {
        let mut id = Value::obj();
        if !step_type.is_empty() {
            id.set("step_type", s(step_type));
        }
        id = id
            .with("execution_index", Value::Int(execution as i64))
            .with("workflow_id", s(&frame.workflow_id))
            .with("qualified_workflow_id", s(&frame.qualified));
        if let Some(p) = &frame.parent {
            id.set("parent_execution", p.clone());
        }
        id
    }

    /// A host request: answered from the list when this pass has reached it before.
    fn ask(&mut self, status: i32, payload: Value, kind: &str, scope: &str, identity: Value) -> Result<String, Stop> {
        self.record("yield", scope, identity, Some(kind));
        match self.answers.get(self.next) {
            Some((answer, at)) => {
                self.next += 1;
                self.clock = *at;
                Ok(answer.clone())
            }
            None => Err(Stop::Ask(status, payload)),
        }
    }

    fn top(&mut self) -> Result<Value, Stop> {
        let doc = self.input.at("document").clone();
        let id = self.input.at("workflow_id").str_or("").to_string();
        let wf = find_workflow(&doc, &id).ok_or_else(|| Stop::Fail("WORKFLOW_NOT_FOUND".into(), format!("workflow '{}' not found", id)))?;
        let inputs = self.input.at("inputs").clone();
        let frame = Frame { workflow_id: id.clone(), qualified: id, parent: None };
        self.run_workflow(&doc, &wf, inputs, &frame)
    }

    /// The parsed source document named `name`, asking the host for it when the run input and
    /// the bundle lack it. Err is the reason the step fails.
    fn source(&mut self, doc: &Value, name: &str, scope: &str, identity: &Value) -> Result<Result<Value, String>, Stop> {
        if let Some(cached) = self.cache.get(name) {
            return Ok(cached.clone().ok_or_else(|| format!("source '{}' could not be resolved", name)));
        }
        let parsed = if let Some(text) = self.input.at("sources").get(name).and_then(|t| t.as_str()) {
            parse_text(text).ok()
        } else if let Some(b) = self.input.at("document").at("x-bundled-sources").get(name).or_else(|| doc.at("x-bundled-sources").get(name)) {
            Some(b.clone())
        } else {
            let desc = doc.at("sourceDescriptions").as_arr().iter().find(|d| d.at("name").as_str() == Some(name)).cloned();
            match desc {
                None => None,
                Some(desc) => {
                    let url = desc.at("url").str_or("").to_string();
                    let base = self.input.at("baseUri").str_or("");
                    let full = if url.contains("://") || base.is_empty() {
                        url
                    } else {
                        format!("{}{}", &base[..base.rfind('/').map(|i| i + 1).unwrap_or(0)], url.trim_start_matches("./"))
                    };
                    let answer = self.ask(4, Value::obj().with("url", s(&full)), "resolve", scope, identity.clone())?;
                    if answer.trim() == "null" { None } else { parse_text(&answer).ok() }
                }
            }
        };
        self.cache.insert(name.to_string(), parsed.clone());
        Ok(parsed.ok_or_else(|| format!("source '{}' could not be resolved", name)))
    }

    /// Finds what a step runs. Err is the reason the step fails.
    fn target(&mut self, doc: &Value, step: &Value, scope: &str, identity: &Value) -> Result<Result<Target, String>, Stop> {
        if let Some(wid) = step.at("workflowId").as_str() {
            if let Some(rest) = wid.strip_prefix("$sourceDescriptions.") {
                let (name, id) = rest.split_once('.').unwrap_or((rest, ""));
                let src = match self.source(doc, name, scope, identity)? {
                    Ok(v) => v,
                    Err(e) => return Ok(Err(e)),
                };
                return Ok(find_workflow(&src, id).map(|wf| Target::Workflow { doc: src, wf }).ok_or(format!("workflow '{}' not found in source '{}'", id, name)));
            }
            return Ok(find_workflow(doc, wid).map(|wf| Target::Workflow { doc: doc.clone(), wf }).ok_or(format!("workflow '{}' not found", wid)));
        }
        let mut names: Vec<String> = Vec::new();
        let mut op_id = step.at("operationId").str_or("").to_string();
        let mut pointer = String::new();
        if let Some(path) = step.at("operationPath").as_str() {
            let rest = path.strip_prefix("{$sourceDescriptions.").unwrap_or("");
            let (name, ptr) = rest.split_once(".url}#").unwrap_or(("", ""));
            names.push(name.to_string());
            pointer = ptr.to_string();
        } else if let Some(rest) = op_id.clone().strip_prefix("$sourceDescriptions.") {
            let (name, id) = rest.split_once('.').unwrap_or((rest, ""));
            names.push(name.to_string());
            op_id = id.to_string();
        } else {
            for d in doc.at("sourceDescriptions").as_arr() {
                if d.at("type").as_str() != Some("arazzo") {
                    names.push(d.at("name").str_or("").to_string());
                }
            }
        }
        for name in &names {
            let src = match self.source(doc, name, scope, identity)? {
                Ok(v) => v,
                Err(e) => return Ok(Err(e)),
            };
            let server = match self.input.at("options").at("server_url_overrides").get(name) {
                Some(o) => o.text(),
                None => src.at("servers").as_arr().first().map(|sv| sv.at("url").text()).unwrap_or_default(),
            };
            if !pointer.is_empty() {
                let segs: Vec<String> = pointer.split('/').map(|p| p.replace("~1", "/").replace("~0", "~")).collect();
                if let (Some(op), 4) = (src.pointer(&pointer), segs.len()) {
                    return Ok(Ok(Target::Http { op: op.clone(), method: segs[3].to_uppercase(), path: segs[2].clone(), server }));
                }
                return Ok(Err(format!("operation path '{}' not found in source '{}'", pointer, name)));
            }
            for (path, item) in src.at("paths").entries() {
                for (method, op) in item.entries() {
                    if METHODS.contains(&method.as_str()) && op.at("operationId").as_str() == Some(&op_id) {
                        return Ok(Ok(Target::Http { op: op.clone(), method: method.to_uppercase(), path: path.clone(), server }));
                    }
                }
            }
            if let Some(op) = src.at("operations").get(&op_id) {
                return Ok(Ok(Target::Message { action: op.at("action").str_or("send").to_string(), channel: channel_address(&src, op) }));
            }
        }
        Ok(Err(format!("operation '{}' not found in {}", op_id, if names.is_empty() { "any source".to_string() } else { format!("source '{}'", names.join("', '")) })))
    }

    fn run_workflow(&mut self, doc: &Value, wf: &Value, inputs: Value, frame: &Frame) -> Result<Value, Stop> {
        let started = self.clock;
        let steps = wf.at("steps").as_arr().to_vec();
        let mut outputs = Value::obj();
        let mut results: Vec<Value> = Vec::new();
        let mut executions: HashMap<String, usize> = HashMap::new();
        let mut retries: HashMap<String, i64> = HashMap::new();
        let mut i = 0;
        let mut total = 0;
        let mut error: Option<String> = None;
        while i < steps.len() {
            total += 1;
            if total > 100 {
                error = Some("more than 100 step executions".to_string());
                break;
            }
            let step = &steps[i];
            let step_id = step.at("stepId").str_or("").to_string();
            let count = executions.entry(step_id.clone()).or_insert(0);
            let execution = *count;
            *count += 1;
            let (res, resp, step_type) = self.run_step(doc, step, &inputs, &outputs, frame, execution)?;
            let success = res.at("success") == &Value::Bool(true);
            let scope = format!("step/{}", step_id);
            if success {
                outputs.set(&step_id, res.at("outputs").clone());
            }
            let (own, shared) = if success { ("onSuccess", "successActions") } else { ("onFailure", "failureActions") };
            let list = step.get(own).or_else(|| wf.get(shared)).map(|l| l.as_arr().to_vec()).unwrap_or_default();
            let mut chosen = None;
            for action in list {
                let action = match action.at("reference").as_str() {
                    Some(r) => self.eval(r, doc, &inputs, &outputs, None).unwrap_or(Value::Null),
                    None => action,
                };
                let mut holds = true;
                for c in action.at("criteria").as_arr() {
                    holds &= self.criterion(c, doc, &inputs, &outputs, Some(&resp), &scope, frame, &step_type, execution).unwrap_or(false);
                }
                if holds {
                    chosen = Some(action);
                    break;
                }
            }
            let step_error = res.at("errorMessage").text();
            let fail = |why: String| Some(format!("step '{}' failed: {}", step_id, why));
            match chosen.as_ref().map(|a| (a.at("type").str_or(""), a)) {
                None if success => i += 1,
                None => error = fail(step_error),
                Some(("end", _)) if success => i = steps.len(),
                Some(("end", _)) => error = fail(step_error),
                Some(("goto", a)) => match steps.iter().position(|st| st.at("stepId") == a.at("stepId")) {
                    Some(at) => i = at,
                    None => error = fail(format!("goto target {} not found", a.at("stepId").text())),
                },
                Some(("retry", a)) if !success => {
                    let used = retries.entry(step_id.clone()).or_insert(0);
                    let limit = a.at("retryLimit").as_f64().unwrap_or(1.0) as i64;
                    if *used < limit {
                        *used += 1;
                        let wait = a.at("retryAfter").as_f64().unwrap_or(0.0);
                        if wait > 0.0 {
                            let ms = (wait * 1000.0) as i64;
                            let id = Self::identity(frame, &step_type, execution);
                            self.ask(3, Value::obj().with("duration_ms", Value::Int(ms)), "sleep", &scope, id)?;
                        }
                    } else {
                        error = fail(format!("{} (retry limit {} reached)", step_error, limit));
                    }
                }
                Some((other, _)) => error = fail(format!("action type '{}' is not supported here", other)),
            }
            results.push(res);
            if error.is_some() {
                break;
            }
        }
        let success = error.is_none();
        let mut wf_outputs = Value::obj();
        if success {
            for (name, expr) in wf.at("outputs").entries() {
                let v = self.fill(expr, doc, &inputs, &outputs, None);
                wf_outputs.set(name, v);
            }
            self.workflows.set(&frame.workflow_id, wf_outputs.clone());
        }
        Ok(Value::obj()
            .with("workflowId", s(&frame.workflow_id))
            .with("success", Value::Bool(success))
            .with("outputs", wf_outputs)
            .with("stepResults", Value::Arr(results))
            .with("diagnostics", Value::Arr(vec![]))
            .with("errorMessage", error.map(Value::Str).unwrap_or(Value::Null))
            .with("duration_ms", Value::Int((self.clock - started).max(0.0) as i64)))
    }

    /// Runs one step execution: its result, its response and its type.
    fn run_step(&mut self, doc: &Value, step: &Value, inputs: &Value, outputs: &Value, frame: &Frame, execution: usize) -> Result<(Value, Resp, String), Stop> {
        let started = self.clock;
        let step_id = step.at("stepId").str_or("").to_string();
        let scope = format!("step/{}", step_id);
        let target = self.target(doc, step, &scope, &Self::identity(frame, "", execution))?;
        let step_type = match &target {
            Ok(Target::Workflow { .. }) => "workflow",
            Ok(Target::Message { .. }) => "message",
            Ok(Target::Http { op, .. }) if op.at("responses").entries().iter().any(|(_, r)| r.at("content").get("text/event-stream").is_some()) => "stream",
            _ => "http",
        }
        .to_string();
        let identity = Self::identity(frame, &step_type, execution);
        self.record("step.start", &scope, identity.clone(), None);
        let mut res = Value::obj().with("stepId", s(&step_id));
        let mut resp = Resp::default();
        let mut step_outputs = Value::obj();
        let mut failed: Option<String> = None;
        let param = |ctx: &mut Ctx, kind: &str| -> Vec<(String, Value)> {
            step.at("parameters")
                .as_arr()
                .iter()
                .filter(|p| kind.is_empty() || p.at("in").as_str() == Some(kind))
                .map(|p| (p.at("name").str_or("").to_string(), ctx.fill(p.at("value"), doc, inputs, outputs, None)))
                .collect()
        };
        let payload = self.fill(step.at("requestBody").at("payload"), doc, inputs, outputs, None);
        match target {
            Err(e) => failed = Some(e),
            Ok(Target::Workflow { doc: callee_doc, wf }) => {
                let callee_inputs = Value::Obj(param(self, ""));
                let callee_id = wf.at("workflowId").str_or("").to_string();
                let callee = Frame {
                    workflow_id: callee_id.clone(),
                    qualified: format!("{}/{}/{}", frame.qualified, step_id, callee_id),
                    parent: Some(Value::obj().with("qualified_workflow_id", s(&frame.qualified)).with("step_id", s(&step_id)).with("execution_index", Value::Int(execution as i64))),
                };
                let result = self.run_workflow(&callee_doc, &wf, callee_inputs, &callee)?;
                step_outputs = result.at("outputs").clone();
                if result.at("success") != &Value::Bool(true) {
                    failed = Some(result.at("errorMessage").text());
                }
                resp.body = result;
            }
            Ok(Target::Message { action, channel }) => {
                let correlation = match step.get("correlationId") {
                    Some(c) => Value::Str(self.fill(c, doc, inputs, outputs, None).text()),
                    None => Value::Null,
                };
                let request = Value::obj()
                    .with("channel", channel.clone())
                    .with("correlation_id", correlation)
                    .with("payload", payload)
                    .with("headers", Value::Obj(param(self, "header").into_iter().map(|(k, v)| (k, Value::Str(v.text()))).collect()))
                    .with("timeout_ms", step.at("timeout").clone());
                res = res.with("requestUrl", channel.clone()).with("requestMethod", s(&action));
                let answer = self.ask(6, Value::obj().with("action", s(&action)).with("request", request), "message", &scope, identity.clone())?;
                let answer = json::parse(&answer).unwrap_or(Value::Null);
                match answer.at("kind").str_or("") {
                    "ok" => {
                        resp.body = answer.at("response").at("payload").clone();
                        resp.headers = answer.at("response").at("headers").entries().iter().map(|(k, v)| (k.clone(), v.text())).collect();
                    }
                    "no_transport" => failed = Some(format!("no message transport for channel {}", channel.text())),
                    _ => failed = Some(format!("message {} failed: {}", action, answer.at("message").text())),
                }
            }
            Ok(Target::Http { method, path, server, .. }) => {
                let mut url_path = path.clone();
                for (name, v) in param(self, "path") {
                    url_path = url_path.replace(&format!("{{{}}}", name), &encode(&v.text()));
                }
                let mut url = format!("{}{}", server.trim_end_matches('/'), url_path);
                for (n, (name, v)) in param(self, "query").into_iter().enumerate() {
                    url.push_str(&format!("{}{}={}", if n == 0 && !url.contains('?') { '?' } else { '&' }, encode(&name), encode(&v.text())));
                }
                let mut headers: Vec<(String, Value)> = param(self, "header").into_iter().map(|(k, v)| (k, Value::Str(v.text()))).collect();
                for (k, v) in self.input.at("options").at("security_headers").entries() {
                    headers.push((k.clone(), Value::Str(v.text())));
                }
                let body = if payload.is_null() {
                    Value::Null
                } else {
                    headers.push(("Content-Type".to_string(), s(step.at("requestBody").at("contentType").str_or("application/json"))));
                    Value::Str(payload.text())
                };
                let mut request = Value::obj().with("method", s(&method)).with("url", s(&url)).with("headers", Value::Obj(headers)).with("body", body);
                res = res.with("requestUrl", s(&url)).with("requestMethod", s(&method));
                resp.url = url;
                resp.method = method;
                if step_type == "stream" {
                    let x = step.at("x-stream");
                    for (key, field) in [("timeout_seconds", "timeoutSeconds"), ("collect_until", "collectUntil"), ("max_reconnects", "maxReconnects")] {
                        if let Some(v) = x.get(field) {
                            request.set(key, v.clone());
                        }
                    }
                }
                let (status, kind) = if step_type == "stream" { (5, "stream") } else { (2, "http") };
                let answer = self.ask(status, Value::obj().with("request", request), kind, &scope, identity.clone())?;
                let answer = json::parse(&answer).unwrap_or(Value::Null);
                resp.status = answer.at("status_code").as_f64().map(|c| c as i64);
                resp.headers = answer.at("headers").entries().iter().map(|(k, v)| (k.clone(), v.as_arr().iter().map(|x| x.text()).collect::<Vec<_>>().join(", "))).collect();
                if step_type == "stream" {
                    resp.body = Value::Arr(answer.at("events").as_arr().iter().map(|e| {
                        let data = e.at("data").str_or("");
                        json::parse(data).unwrap_or_else(|_| s(data))
                    }).collect());
                    if resp.status == Some(0) {
                        failed = Some(format!("stream failed: {}", answer.at("termination_error").text()));
                    }
                } else {
                    let text = answer.at("body").str_or("");
                    if resp.status == Some(0) {
                        failed = Some(text.to_string());
                    }
                    resp.body = json::parse(text).unwrap_or_else(|_| s(text));
                }
                res.set("statusCode", resp.status.map(Value::Int).unwrap_or(Value::Null));
            }
        }
        if failed.is_none() && step_type != "workflow" {
            let criteria = step.at("successCriteria").as_arr();
            if criteria.is_empty() {
                if step_type != "message" && !matches!(resp.status, Some(200..=299)) {
                    failed = Some(format!("status code {} is not 2xx", resp.status.unwrap_or(0)));
                }
            }
            for c in criteria {
                match self.criterion(c, doc, inputs, outputs, Some(&resp), &scope, frame, &step_type, execution) {
                    Ok(true) => {}
                    Ok(false) => {
                        failed = Some(format!("success criterion not met: {}", c.at("condition").text()));
                        break;
                    }
                    Err(e) => {
                        failed = Some(e);
                        break;
                    }
                }
            }
        }
        if failed.is_none() {
            for (name, expr) in step.at("outputs").entries() {
                let v = self.fill(expr, doc, inputs, outputs, Some(&resp));
                if self.verbose() {
                    self.record("expression.evaluate", &scope, identity.clone().with("expression", expr.clone()), None);
                }
                step_outputs.set(name, v);
            }
        }
        let success = failed.is_none();
        self.record("step.end", &scope, identity.with("success", Value::Bool(success)), None);
        if step_type != "workflow" {
            res.set("responseBody", resp.body.clone());
            res.set("responseHeaders", Value::Obj(resp.headers.iter().map(|(k, v)| (k.clone(), s(v))).collect()));
        }
        res = res
            .with("success", Value::Bool(success))
            .with("outputs", step_outputs)
            .with("errorMessage", failed.map(Value::Str).unwrap_or(Value::Null))
            .with("duration_ms", Value::Int((self.clock - started).max(0.0) as i64));
        Ok((res, resp, step_type))
    }

    /// One success criterion; Err when it is of a kind this interpreter does not evaluate.
    #[allow(clippy::too_many_arguments)]
    fn criterion(&mut self, c: &Value, doc: &Value, inputs: &Value, outputs: &Value, resp: Option<&Resp>, scope: &str, frame: &Frame, step_type: &str, execution: usize) -> Result<bool, String> {
        if self.verbose() {
            let id = Self::identity(frame, step_type, execution).with("condition", c.at("condition").clone());
            self.record("criteria.evaluate", scope, id, None);
        }
        let kind = c.at("type").as_str().or_else(|| c.at("type").at("type").as_str()).unwrap_or("simple");
        if kind != "simple" {
            return Err(format!("criterion type '{}' is not supported", kind));
        }
        let condition = c.at("condition").str_or("");
        Ok(split_outside(condition, "||").iter().any(|alt| {
            split_outside(alt, "&&").iter().all(|term| self.comparison(term, doc, inputs, outputs, resp))
        }))
    }

    fn comparison(&self, term: &str, doc: &Value, inputs: &Value, outputs: &Value, resp: Option<&Resp>) -> bool {
        for op in ["==", "!=", "<=", ">=", "<", ">"] {
            let parts = split_outside(term, op);
            if parts.len() == 2 {
                let a = self.operand(&parts[0], doc, inputs, outputs, resp);
                let b = self.operand(&parts[1], doc, inputs, outputs, resp);
                let ord = compare(&a, &b);
                use std::cmp::Ordering::*;
                return match op {
                    "==" => ord == Some(Equal),
                    "!=" => ord != Some(Equal),
                    "<=" => matches!(ord, Some(Less | Equal)),
                    ">=" => matches!(ord, Some(Greater | Equal)),
                    "<" => ord == Some(Less),
                    _ => ord == Some(Greater),
                };
            }
        }
        truthy(&self.operand(term, doc, inputs, outputs, resp))
    }

    fn operand(&self, text: &str, doc: &Value, inputs: &Value, outputs: &Value, resp: Option<&Resp>) -> Value {
        let t = text.trim();
        if t.starts_with('$') {
            return self.eval(t, doc, inputs, outputs, resp).unwrap_or(Value::Null);
        }
        if t.len() >= 2 && (t.starts_with('\'') && t.ends_with('\'') || t.starts_with('"') && t.ends_with('"')) {
            return s(&t[1..t.len() - 1]);
        }
        match t {
            "true" => Value::Bool(true),
            "false" => Value::Bool(false),
            "null" => Value::Null,
            _ => json::number(t).unwrap_or_else(|| s(t)),
        }
    }

    /// A value with its expressions filled: a string that is one expression becomes its value,
    /// `{$expr}` inside a longer string is replaced by its text.
    fn fill(&self, v: &Value, doc: &Value, inputs: &Value, outputs: &Value, resp: Option<&Resp>) -> Value {
        match v {
            Value::Str(t) if t.starts_with('$') && !t.contains(char::is_whitespace) && !t.contains('{') => {
                self.eval(t, doc, inputs, outputs, resp).unwrap_or(Value::Null)
            }
            Value::Str(t) if t.contains("{$") => {
                let mut out = String::new();
                let mut rest = t.as_str();
                while let Some(at) = rest.find("{$") {
                    out.push_str(&rest[..at]);
                    match rest[at..].find('}') {
                        Some(end) => {
                            let expr = &rest[at + 1..at + end];
                            out.push_str(&self.eval(expr, doc, inputs, outputs, resp).map(|x| x.text()).unwrap_or_default());
                            rest = &rest[at + end + 1..];
                        }
                        None => {
                            out.push_str(&rest[at..]);
                            rest = "";
                        }
                    }
                }
                out.push_str(rest);
                Value::Str(out)
            }
            Value::Arr(a) => Value::Arr(a.iter().map(|x| self.fill(x, doc, inputs, outputs, resp)).collect()),
            Value::Obj(m) => Value::Obj(m.iter().map(|(k, x)| (k.clone(), self.fill(x, doc, inputs, outputs, resp))).collect()),
            other => other.clone(),
        }
    }

    /// Evaluates one runtime expression; None when it names nothing.
    fn eval(&self, expr: &str, doc: &Value, inputs: &Value, outputs: &Value, resp: Option<&Resp>) -> Option<Value> {
        let (base, pointer) = match expr.find('#') {
            Some(i) => (&expr[..i], Some(&expr[i + 1..])),
            None => (expr, None),
        };
        let parts: Vec<&str> = base.split('.').collect();
        let walk = |mut v: Option<Value>, rest: &[&str]| {
            for key in rest {
                v = v.and_then(|x| x.get(key).cloned());
            }
            v
        };
        let value = match parts[0] {
            "$statusCode" => resp.and_then(|r| r.status).map(Value::Int),
            "$url" => resp.map(|r| s(&r.url)),
            "$method" => resp.map(|r| s(&r.method)),
            "$response" if parts.get(1) == Some(&"header") => {
                let name = parts[2..].join(".");
                resp.and_then(|r| r.headers.iter().find(|(k, _)| k.eq_ignore_ascii_case(&name)).map(|(_, v)| s(v)))
            }
            "$response" if parts.get(1) == Some(&"body") => walk(resp.map(|r| r.body.clone()), &parts[2..]),
            "$inputs" => walk(Some(inputs.clone()), &parts[1..]),
            "$outputs" => walk(Some(outputs.clone()), &parts[1..]),
            "$steps" if parts.get(2) == Some(&"outputs") => walk(outputs.get(parts.get(1)?).cloned(), &parts[3..]),
            "$workflows" if parts.get(2) == Some(&"outputs") => walk(self.workflows.get(parts.get(1)?).cloned(), &parts[3..]),
            "$sourceDescriptions" => {
                let desc = doc.at("sourceDescriptions").as_arr().iter().find(|d| d.at("name").as_str() == parts.get(1).copied()).cloned();
                walk(desc, &parts[2..])
            }
            "$components" => walk(Some(doc.at("components").clone()), &parts[1..]),
            _ => None,
        };
        match pointer {
            Some(p) => value.and_then(|v| v.pointer(p).cloned()),
            None => value,
        }
    }
}
