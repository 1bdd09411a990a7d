// Plain stand-in for an outside SDK's manager type, which no registry serves: only
// model.event.ManagerHolder names it, and nothing builds one.
package com.b.a.a;

public class c_2 {
}
