// Stand-in for the Arazzo WASI driver, written for this project (see stubs/arazzo-driver/README.md).
// The ABI v5 exports: memory, result tuples and the stateless and run entry points.

mod docs;
mod json;
mod run;
mod yaml;

use json::{s, Value};

#[no_mangle]
pub extern "C" fn arazzo_abi_version() -> i32 {
    5
}

#[no_mangle]
pub extern "C" fn arazzo_alloc(len: i32) -> i32 {
    let mut buf = Vec::<u8>::with_capacity(len.max(1) as usize);
    let ptr = buf.as_mut_ptr();
    std::mem::forget(buf);
    ptr as i32
}

#[no_mangle]
pub extern "C" fn arazzo_free(ptr: i32, len: i32) {
    if ptr != 0 {
        unsafe { drop(Vec::from_raw_parts(ptr as *mut u8, 0, len.max(1) as usize)) }
    }
}

#[no_mangle]
pub extern "C" fn arazzo_result_free(ptr: i32) {
    if ptr == 0 {
        return;
    }
    unsafe {
        let tuple = Box::from_raw(ptr as *mut [i32; 3]);
        if tuple[1] != 0 {
            drop(Vec::from_raw_parts(tuple[1] as *mut u8, tuple[2] as usize, tuple[2] as usize));
        }
    }
}

pub fn input(ptr: i32, len: i32) -> String {
    if ptr == 0 || len <= 0 {
        return String::new();
    }
    let bytes = unsafe { std::slice::from_raw_parts(ptr as *const u8, len as usize) };
    String::from_utf8_lossy(bytes).into_owned()
}

/// The `[status][payload ptr][payload len]` tuple for a JSON payload.
pub fn result(status: i32, payload: &Value) -> i32 {
    let bytes = payload.to_json().into_bytes().into_boxed_slice();
    let len = bytes.len() as i32;
    let ptr = Box::into_raw(bytes) as *mut u8 as i32;
    Box::into_raw(Box::new([status, ptr, len])) as i32
}

pub fn error(code: &str, message: &str) -> Value {
    Value::obj().with("code", s(code)).with("message", s(message)).with("retryable", Value::Bool(false))
}

/// Runs a stateless job on JSON input; input that is not JSON is status 1 `INVALID_INPUT`.
fn stateless(ptr: i32, len: i32, object_only: bool, job: fn(&Value) -> Value) -> i32 {
    match json::parse(&input(ptr, len)) {
        Ok(v) if v.is_obj() || !object_only => result(0, &job(&v)),
        Ok(_) => result(1, &error("INVALID_INPUT", "input is not a JSON object")),
        Err(e) => result(1, &error("INVALID_INPUT", &format!("input is not JSON: {}", e))),
    }
}

#[no_mangle]
pub extern "C" fn arazzo_parse(ptr: i32, len: i32) -> i32 {
    result(0, &docs::parse(&input(ptr, len)))
}

#[no_mangle]
pub extern "C" fn arazzo_validate(ptr: i32, len: i32) -> i32 {
    stateless(ptr, len, false, |doc| Value::Arr(docs::validate(doc)))
}

#[no_mangle]
pub extern "C" fn arazzo_bundle(ptr: i32, len: i32) -> i32 {
    stateless(ptr, len, true, docs::bundle)
}

#[no_mangle]
pub extern "C" fn arazzo_load_bundled(ptr: i32, len: i32) -> i32 {
    stateless(ptr, len, true, docs::load_bundled)
}

#[no_mangle]
pub extern "C" fn arazzo_generate_from_card(ptr: i32, len: i32) -> i32 {
    stateless(ptr, len, true, docs::generate_from_card)
}

#[no_mangle]
pub extern "C" fn arazzo_preshake(ptr: i32, len: i32) -> i32 {
    stateless(ptr, len, true, docs::preshake)
}
