// Bridge between the game page and the app. The page calls RivetNative.core.call(plugin,
// procedure, data), which posts the message to the app's `_rivetNative` and returns a promise; the
// app settles it with core.resolvePromise / core.rejectPromise and the promise_id the data carried.
(function () {
  const pending = {};
  let nextPromiseId = 0;

  function settle(id, outcome, value) {
    const promise = pending[id];
    if (!promise) return;
    delete pending[id];
    promise[outcome](value);
  }

  window.RivetNative = {
    core: {
      platform: null,
      call(plugin, procedure, data) {
        const promiseId = String(++nextPromiseId);
        return new Promise((resolve, reject) => {
          pending[promiseId] = { resolve, reject };
          _rivetNative.postMessage(JSON.stringify({
            plugin,
            procedure,
            data: Object.assign({}, data, { promise_id: promiseId }),
          }));
        });
      },
      resolvePromise(id, value) {
        settle(id, "resolve", value);
      },
      rejectPromise(id, reason) {
        settle(id, "reject", reason);
      },
    },
    adMob: { enabled: false },
    layout: { insetBottom: 0 },
  };
})();
