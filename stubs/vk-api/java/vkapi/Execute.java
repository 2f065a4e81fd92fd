/*
 * Stand-in for VK's API servers (api.vk.com), for local runs and tests only; see VkApiServer.
 */
package vkapi;

import com.google.gson.*;

import org.mozilla.javascript.*;
import org.mozilla.javascript.ast.*;

import java.util.*;

/** The execute section: VKScript run by Rhino, and the app's stored procedure execute.getAllPosts. */
final class Execute {
    private static final long TIME_LIMIT_MS = 10000;

    /** VKScript's "+" joins arrays; every "+" of a script is turned into a call of this. */
    private static final String PRELUDE = "function __vkAdd(a, b) {\n"
            + "  if (!Array.isArray(a) && !Array.isArray(b)) return a + b;\n"
            + "  var r = Array.isArray(a) ? a.slice() : (a == null ? [] : [a]);\n"
            + "  if (Array.isArray(b)) { for (var i = 0; i < b.length; i++) r.push(b[i]); } else if (b != null) r.push(b);\n"
            + "  return r;\n"
            + "}";

    private static final ContextFactory JS = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setInstructionObserverThreshold(10000);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int count) {
            if (System.currentTimeMillis() > (Long) cx.getThreadLocal("deadline")) throw new TimeLimit();
        }
    };

    private Execute() {
    }

    /** Runs code as VKScript: API.<section>.<method>({...}) calls this stand-in; a failing call gives false. */
    static JsonElement execute(Call c) {
        String source = "(function(){\n" + c.need("code") + "\n})()";
        String script;
        try {
            script = joinArraysOnPlus(source);
        } catch (EvaluatorException e) {
            throw Call.error(12, "Unable to compile code: " + e.details());
        }
        Context cx = JS.enterContext();
        try {
            cx.putThreadLocal("deadline", System.currentTimeMillis() + TIME_LIMIT_MS);
            ScriptableObject scope = cx.initSafeStandardObjects();
            cx.evaluateString(scope, PRELUDE, "prelude", 1, null);
            Scriptable api = cx.newObject(scope);
            for (String method : VkApiServer.METHODS.keySet()) {
                int dot = method.indexOf('.');
                if (dot < 0) continue;
                Object section = ScriptableObject.getProperty(api, method.substring(0, dot));
                if (!(section instanceof Scriptable)) {
                    section = cx.newObject(scope);
                    ScriptableObject.putProperty(api, method.substring(0, dot), section);
                }
                ScriptableObject.putProperty((Scriptable) section, method.substring(dot + 1), new ApiFunction(c, method, scope));
            }
            ScriptableObject.putProperty(scope, "API", api);
            return toJson(cx.evaluateString(scope, script, "code", 0, null));
        } catch (TimeLimit e) {
            throw Call.error(13, "Runtime error occurred during code invocation: time limit exceeded");
        } catch (RhinoException e) {
            throw Call.error(13, "Runtime error occurred during code invocation: " + e.details());
        } finally {
            Context.exit();
        }
    }

    /** The app's stored procedure: all wall posts of owner_id (0 or none: the signed-in user), newest first. */
    static JsonElement getAllPosts(Call c) {
        long owner = c.owner();
        c.access(owner);
        JsonArray items = new JsonArray();
        for (JsonObject p : c.owned("posts", owner)) items.add(Posts.Wall.post(c, p, 1));
        return Call.obj("count", items.size(), "items", items);
    }

    private static final class TimeLimit extends Error {
    }

    /** API.<section>.<method>: runs the stand-in's method with the given object as parameters. */
    private static final class ApiFunction extends BaseFunction {
        private final Call outer;
        private final String method;

        ApiFunction(Call outer, String method, Scriptable scope) {
            this.outer = outer;
            this.method = method;
            ScriptRuntime.setFunctionProtoAndParent(this, scope);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            if (args.length > 0 && args[0] instanceof Scriptable) {
                Scriptable o = (Scriptable) args[0];
                for (Object id : o.getIds()) params.put(id.toString(), param(property(o, id)));
            }
            try {
                // This stub puts no limit on how many API calls one script makes, unlike VK, which
                // allows at most 25 calls in a single execute.
                return toJs(cx, ScriptableObject.getTopLevelScope(this), outer.invoke(method, params));
            } catch (Call.ApiException e) {
                outer.executeErrors.add(Call.obj("method", method, "error_code", e.code, "error_msg", e.getMessage()));
                return Boolean.FALSE;
            }
        }
    }

    /** Rewrites every a + b (and a += b) of the source as __vkAdd(a, b), keeping the rest of the text. */
    private static String joinArraysOnPlus(String source) {
        CompilerEnvirons env = new CompilerEnvirons();
        env.setLanguageVersion(Context.VERSION_ES6);
        final List<InfixExpression> adds = new ArrayList<InfixExpression>();
        new Parser(env).parse(source, "code", 0).visit(new NodeVisitor() {
            @Override
            public boolean visit(AstNode node) {
                if (node instanceof InfixExpression) {
                    int op = ((InfixExpression) node).getOperator();
                    if (op == Token.ADD || op == Token.ASSIGN_ADD) adds.add((InfixExpression) node);
                }
                return true;
            }
        });
        Collections.sort(adds, new Comparator<InfixExpression>() {
            @Override
            public int compare(InfixExpression a, InfixExpression b) {
                int byStart = Integer.compare(a.getAbsolutePosition(), b.getAbsolutePosition());
                return byStart != 0 ? byStart : Integer.compare(b.getLength(), a.getLength());
            }
        });
        return rewrite(source, 0, source.length(), adds);
    }

    private static String rewrite(String source, int from, int to, List<InfixExpression> adds) {
        StringBuilder out = new StringBuilder();
        int pos = from;
        for (InfixExpression e : adds) {
            int start = e.getAbsolutePosition(), end = start + e.getLength();
            if (start < pos || end > to) continue;
            String left = rewrite(source, e.getLeft().getAbsolutePosition(), e.getLeft().getAbsolutePosition() + e.getLeft().getLength(), adds);
            String right = rewrite(source, e.getRight().getAbsolutePosition(), e.getRight().getAbsolutePosition() + e.getRight().getLength(), adds);
            out.append(source, pos, start).append(e.getOperator() == Token.ASSIGN_ADD ? left + " = " : "")
                    .append("__vkAdd(").append(left).append(", ").append(right).append(")");
            pos = end;
        }
        return out.append(source, pos, to).toString();
    }

    private static Object property(Scriptable o, Object id) {
        return id instanceof Integer ? o.get((Integer) id, o) : o.get(id.toString(), o);
    }

    /** A JS value as a request parameter: integers without ".0", arrays joined by commas, booleans as 1/0. */
    private static String param(Object v) {
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
        }
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof NativeArray) {
            StringBuilder out = new StringBuilder();
            for (Object e : (NativeArray) v) out.append(out.length() > 0 ? "," : "").append(param(e));
            return out.toString();
        }
        return v == null || v instanceof Undefined ? "" : Context.toString(v);
    }

    static JsonElement toJson(Object v) {
        if (v == null || v instanceof Undefined) return JsonNull.INSTANCE;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) return JsonNull.INSTANCE;
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? new JsonPrimitive((long) d) : new JsonPrimitive(d);
        }
        if (v instanceof NativeArray && !hasNamedProperties((NativeArray) v)) {
            JsonArray a = new JsonArray();
            for (Object e : (NativeArray) v) a.add(toJson(e));
            return a;
        }
        if (v instanceof Scriptable && !(v instanceof Function)) {
            JsonObject o = new JsonObject();
            for (Object id : ((Scriptable) v).getIds()) {
                Object x = property((Scriptable) v, id);
                if (!(x instanceof Function)) o.add(id.toString(), toJson(x));
            }
            return o;
        }
        return new JsonPrimitive(Context.toString(v));
    }

    /** VKScript returns an array with named properties (var r = []; r.items = ...) as an object. */
    private static boolean hasNamedProperties(NativeArray a) {
        for (Object id : a.getIds()) if (id instanceof String) return true;
        return false;
    }

    private static Object toJs(Context cx, Scriptable scope, JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) {
            Object[] items = new Object[e.getAsJsonArray().size()];
            for (int i = 0; i < items.length; i++) items[i] = toJs(cx, scope, e.getAsJsonArray().get(i));
            return cx.newArray(scope, items);
        }
        if (e.isJsonObject()) {
            Scriptable o = cx.newObject(scope);
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) ScriptableObject.putProperty(o, en.getKey(), toJs(cx, scope, en.getValue()));
            return o;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? (Object) p.getAsDouble() : p.getAsString();
    }
}
