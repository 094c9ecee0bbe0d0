// Stand-in for the platform class kd.bos.form.ShowType: how a shown form is placed.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
