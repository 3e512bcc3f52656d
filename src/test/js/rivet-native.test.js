// Runs the app's bridge asset with a fake `_rivetNative`, as the page would see it.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const vm = require("node:vm");

const source = fs.readFileSync(path.join(__dirname, "../../main/assets/js/rivet-native.js"), "utf8");

test("a call posts its message and is settled once by the app", async () => {
  const posted = [];
  const page = { _rivetNative: { postMessage: (message) => posted.push(JSON.parse(message)) } };
  page.window = page;
  vm.runInNewContext(source, page);
  const core = page.RivetNative.core;
  assert.strictEqual(page.RivetNative.adMob.enabled, false);
  assert.strictEqual(page.RivetNative.layout.insetBottom, 0);

  const shared = core.call("share", "share", { text: "hi" });
  const purchase = core.call("store", "make_purchase", { productId: "gems" });
  const [first, second] = posted;
  assert.deepStrictEqual(first, { plugin: "share", procedure: "share", data: { text: "hi", promise_id: first.data.promise_id } });
  assert.notStrictEqual(first.data.promise_id, second.data.promise_id);

  core.resolvePromise(first.data.promise_id, { done: true });
  core.rejectPromise(first.data.promise_id, "too late");
  core.rejectPromise(second.data.promise_id, "Purchase not paid");
  assert.deepStrictEqual(await shared, { done: true });
  await assert.rejects(purchase, (reason) => reason === "Purchase not paid");
});
