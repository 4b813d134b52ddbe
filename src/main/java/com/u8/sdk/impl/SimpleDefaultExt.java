/*
 * Lets callers find and invoke selected public methods of this object's runtime class by name,
 * through reflection. exportMethods records the requested names and their prefix flags.
 * commitExports then scans the public methods and builds a JMethod descriptor, holding a props
 * bitmask, for each requested name whose signature has one of four allowed shapes. The query
 * methods read that descriptor map. Each callMethod overload invokes a method only when its
 * parameter count matches the overload, so commitExports must run after exportMethods before new
 * names can be reached.
 */
package com.u8.sdk.impl;

import com.u8.sdk.IExt;
import com.u8.sdk.PluginFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SimpleDefaultExt implements IExt {
    /**
     * Maps a method name to its descriptor; only commitExports adds entries, and it never replaces
     * one.
     */
    private HashMap<String,JMethod> methods;
    /**
     * Initialised at declaration so the constructor can add an entry before commitExports reads
     * the map.
     */
    private HashMap<String,Integer> exportFlags = new HashMap<>();

    /**
     * Accepts (), (String[]), (MethodCallback, String) or (MethodCallback, String, String[]), so
     * the parameter count alone identifies the shape and picks the matching callMethod overload.
     */
    private boolean isValidSignature(Class<?>[] parameters){
        if(parameters.length == 0){
            return true;
        }

        if(parameters.length == 1 && parameters[0].equals(String[].class)){
            return true;
        }

        if(parameters.length == 2 && parameters[0].equals(IExt.MethodCallback.class)
           && parameters[1].equals(String.class)){
            return true;
        }

        if(parameters.length == 3 && parameters[0].equals(IExt.MethodCallback.class)
            && parameters[1].equals(String.class)
            && parameters[2].equals(String[].class)){
            return true;
        }

        return false;
    }
    public SimpleDefaultExt(){
        methods = new HashMap<>();
        exportFlags.put("getChannelName",0);
        commitExports();
    }

    /**
     * Reads PluginFactory's private supportedPlugins map, takes the class name stored under key 1,
     * drops the package and then the last four characters, so "a.b.FooUser" yields "Foo". It
     * returns "SimpleDefault" when there is no entry or any step throws.
     */
    public String getChannelName(){
        try {
            PluginFactory pf = PluginFactory.getInstance();
            Field supportedPlugins = pf.getClass().getDeclaredField("supportedPlugins");
            supportedPlugins.setAccessible(true);
            HashMap<Integer,String> plugins =  (HashMap<Integer,String>)supportedPlugins.get(pf);

            String pluginName =  plugins.get(1);

            if(pluginName == null){
                return "SimpleDefault";
            }else{
                String cName = pluginName.substring(pluginName.lastIndexOf('.') + 1);
                cName = cName.substring(0, cName.length() - 4);

                return cName;
            }
        }catch (Exception e){
            e.printStackTrace();
            return "SimpleDefault";
        }
    }

    /**
     * A leading "#", "@" or "*" is stripped and maps to flag 8, 16 or 32; any other name gets 0.
     * Empty strings are ignored, a repeated name keeps its last flag, and nothing becomes callable
     * until commitExports runs.
     */
    public void exportMethods(String... methods){
        for(String m : methods){
            if(!m.isEmpty()){
                if(m.startsWith("#")){
                    exportFlags.put(m.substring(1), 8);
                }else if(m.startsWith("@")){
                    exportFlags.put(m.substring(1), 16);
                }else if(m.startsWith("*")){
                    exportFlags.put(m.substring(1), 32);
                }else{
                    exportFlags.put(m, 0);
                }
            }
        }
    }

    public void commitExports(){
        Method[] allPublicMethods  =  getClass().getMethods();

        for(Method m : allPublicMethods){
            String mName = m.getName();
            Integer flag = exportFlags.get(mName);

            // Names that are already committed are skipped, so a later commit cannot change their
            // flags or signature.
            if(flag != null && methods.get(mName) == null){
                Class<?>[] methodParam = m.getParameterTypes();

                if(!isValidSignature(methodParam)){
                    //不是一个合法的方法签名， 跳过它
                    continue;
                }

                JMethod jm = new JMethod();

                jm.method = m;
                jm.paramCount = methodParam.length;
                jm.props = 0 ;

                // Bit 1 marks a void return, bit 2 a callback and tag (2 or 3 parameters), bit 4 a
                // String[] argument (1 or 3 parameters). For example, "#f" exporting String
                // f(MethodCallback, String, String[]) gets 2|4|8 = 14.
                if(m.getReturnType().equals(Void.TYPE)){
                    jm.props |= 1;
                }

                if(jm.paramCount >=2){
                    jm.props |= 2;
                }

                if((jm.paramCount == 1) || (jm.paramCount == 3)){
                    jm.props |= 4;
                }

                // Export flag bits 8, 16 and 32 are copied into props unchanged.
                if((flag & 8) != 0){
                    jm.props |= 8;
                }

                if((flag & 16) != 0){
                    jm.props |= 16;
                }
                if((flag & 32) != 0){
                    jm.props |= 32;
                }
                methods.put(mName,jm);
            }
        }
    }

    @Override
    public boolean isSupportMethod(String method) {
        return methods.containsKey(method);
    }

    @Override
    public  int getMethodProps(String method) {
        JMethod m = methods.get(method);
        return  m == null ? 0 : m.props ;
    }

    @Override
    public String[] getAllMethods() {
        String[] temp = new String[methods.size()];
        int len = 0;

        for(Map.Entry<String,JMethod> pair : methods.entrySet()){
           JMethod m = pair.getValue();
            if((m.props & 32) == 0 ){
                temp[len++] = pair.getKey() + "=" + m.props;
            }
        }
        if(len == methods.size()){
            return temp;
        }else{
            String[] m = new String[len];
            // Copies the first len entries while counting down, so the array keeps the map's
            // iteration order.
            while(--len >=0){
                m[len] = temp[len];
            }
            return m;
        }
    }

    /**
     * Returns null when the name is unknown, the parameter count differs, the method is void, it
     * returns null, or the call throws; otherwise it returns toString of the result.
     */
    @Override
    public String callMethod(String method) {
        JMethod m = methods.get(method);
        if(m == null || m.paramCount != 0)
            return null;
        try {
            Object ret = m.method.invoke(this);

            if(ret != null && (m.props & 1) == 0){
                return  ret.toString();
            }
        } catch (Exception e) {
         e.printStackTrace();
        }
        return null;
    }

    @Override
    public String callMethod(String method, String... params) {
        JMethod m = methods.get(method);

        if(m == null || m.paramCount != 1)
            return null;
        try {
            // The cast makes invoke pass the array as the single String[] argument instead of
            // spreading it as varargs.
            Object ret = m.method.invoke(this,(Object) params);
            if(ret != null && (m.props & 1) == 0){
                return  ret.toString();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String callMethod(String method, MethodCallback callback, String tag) {
        JMethod m = methods.get(method);

        if(m == null || m.paramCount != 2)
            return null;

        try{
            Object ret = m.method.invoke(this, callback, tag);
            if(ret != null &&  (m.props & 1) == 0)
                return  ret.toString();
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String callMethod(String method, MethodCallback callback, String tag, String... params) {
        JMethod m = methods.get(method);

        if(m == null || m.paramCount != 3)
            return null;

        try{
            Object ret = m.method.invoke(this, callback, tag, params);
            if(ret != null &&  (m.props & 1) == 0)
                return  ret.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holds the reflected method, its parameter count and the props bitmask built in
     * commitExports.
     */
    private class JMethod{
        Method method;
        int paramCount;
        int props;
    }
}
